package com.ralrenex.historyhero.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of an artifact in a mission.
 */
public class Artifact extends Model implements Parcelable {
	/**
	 * Every list field stays null until it is filled by JSON parsing or by the Parcel constructor,
	 * so most methods below assume one of those two paths built the object.
	 */
	private String mTitle;
	private ArrayList<String> mDescriptionParts;
	private ArrayList<Question> mArrivalQuestions;
	private ArrayList<Question> mDoubleBonusQuestions;
	private ArrayList<Instruction> mInstructions;
	private boolean mSuggestedPhoto;
	private boolean mFound;
	private Mission mMission;
	/**
	 * Boxed Integers start at 0 so that writeToParcel can unbox them even on an artifact that has
	 * never been rated or advanced.
	 */
	private Integer mStarRating = 0;
	private Integer mCurrentPartIndex = 0;
	private Integer mCompletedQuestionIndex = 0;

	/**
	 * Constructs an empty Artifact with zeroed rating and indices.
	 */
	public Artifact() {
	}

	/**
	 * Parses the array of JSON objects into an array of Artifact objects.
	 * 
	 * @param artifacts
	 *            the array of JSON objects of artifacts to be parsed
	 * @return the ArrayList of Artifact objects
	 * @throws JSONException
	 */
	public static ArrayList<Artifact> artifactsFromJSONArray(JSONArray artifacts) throws JSONException {
		// An empty JSON array gives an empty list, never null.
		ArrayList<Artifact> rval = new ArrayList<Artifact>();

		for (int i = 0; i < artifacts.length(); i++) {
			// getJSONObject throws JSONException if an element is not an object, which aborts the
			// whole list.
			JSONObject artifactJSON = artifacts.getJSONObject(i);
			Artifact artifact = artifactFromJSONObject(artifactJSON);
			rval.add(artifact);
		}

		return rval;
	}

	/**
	 * Parses the JSON object into a Artifact object.
	 * 
	 * @param artifactJSON
	 *            the JSON object to be parsed
	 * @return the Artifact object
	 * @throws JSONException
	 */
	private static Artifact artifactFromJSONObject(JSONObject artifactJSON) throws JSONException {
		Artifact artifact = new Artifact();
		// Each required key is read with a get method, so a missing key throws JSONException and
		// no partial artifact is returned.
		artifact.mTitle = artifactJSON.getString("title");
		artifact.mDescriptionParts = stringListFromJSONArray(artifactJSON.getJSONArray("descriptionParts"));
		artifact.mArrivalQuestions = Question.questionsFromJSONArray(artifactJSON.getJSONArray("arrivalQuestions"));
		// Each question gets a back-reference to this artifact, which is how a question reaches
		// its artifact and mission.
		for (Question question : artifact.mArrivalQuestions) {
			question.setArtifact(artifact);
		}

		artifact.mDoubleBonusQuestions = Question.questionsFromJSONArray(artifactJSON.getJSONArray("doubleBonusQuestions"));
		for (Question question : artifact.mDoubleBonusQuestions) {
			// Double bonus questions are told apart from arrival questions only by this flag,
			// since both come from the same Question parser.
			question.setDoubleBonus(true);
			question.setArtifact(artifact);
		}

		artifact.mInstructions = Instruction.instructionsFromJSONArray(artifactJSON.getJSONArray("instructions"));
		for (Instruction instruction : artifact.mInstructions) {
			instruction.setArtifact(artifact);
		}
		return artifact;
	}

	/**
	 * Provides the questions that are asked upon arrival at the artifact.
	 * 
	 * @return the array of Question objects
	 */
	public ArrayList<Question> getArrivalQuestions() {
		return mArrivalQuestions;
	}

	/**
	 * Provides the double bonus questions of the artifact.
	 * 
	 * @return the array of Question objects
	 */
	public ArrayList<Question> getDoubleBonusQuestions() {
		return mDoubleBonusQuestions;
	}

	/**
	 * Compiles and provides a list of both arrival and double bonus questions.
	 * 
	 * @return the combined array of Question objects
	 */
	public ArrayList<Question> allQuestions() {
		// A new list every call, so changes to it do not touch the artifact's own lists; arrival
		// questions always come before double bonus ones.
		ArrayList<Question> all = new ArrayList<Question>();
		all.addAll(mArrivalQuestions);
		all.addAll(mDoubleBonusQuestions);
		return all;
	}

	/**
	 * Provides the instructions for the artifact.
	 * 
	 * @return the array of Instruction objects
	 */
	public ArrayList<Instruction> getInstructions() {
		return mInstructions;
	}

	/**
	 * Whether or not the artifact has been found.
	 * 
	 * @return true if artifact found and false otherwise
	 */
	public boolean isFound() {
		return mFound;
	}

	/**
	 * Provides the Mission object that the artifact is a part of.
	 * 
	 * @return the Mission object
	 */
	public Mission getMission() {
		return mMission;
	}

	/**
	 * Provides the artifact's title.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Provides the parts of the artifact's description.
	 * 
	 * @return the array of strings from the description
	 */
	public ArrayList<String> getDescriptionParts() {
		return mDescriptionParts;
	}

	/**
	 * Sets whether the artifact has been found.
	 */
	public void setFound(boolean found) {
		mFound = found;
	}

	/**
	 * Gets artifact's current part index value.
	 */
	public Integer getCurrentPartIndex() {
		return mCurrentPartIndex;
	}

	/**
	 * Gets artifact's current description part value.
	 */
	public String getCurrentDescriptionPart() {
		// Throws IndexOutOfBoundsException if there are no description parts or the index was set
		// out of range.
		return mDescriptionParts.get(mCurrentPartIndex);
	}

	/**
	 * Specifies whether the current description part is the last one.
	 */
	public boolean atLastDescriptionPart() {
		// With an empty parts list this compares against -1 and is false while the index is 0.
		return (mCurrentPartIndex == mDescriptionParts.size() - 1);
	}

	/**
	 * Advances the current description part to the next.
	 */
	public void advanceToNextDescriptionPart() {
		// Clamps at the last part, so calling this at the end does nothing; e.g. with 3 parts the
		// index stops at 2.
		if (mCurrentPartIndex < mDescriptionParts.size() - 1)
			mCurrentPartIndex++;
	}

	/**
	 * Goes back to the previous part.
	 */
	public void backToPreviousPart() {
		// Clamps at 0, so the index never goes negative through this method.
		if(mCurrentPartIndex > 0)
			mCurrentPartIndex--;  
	}

	/**
	 * Sets the artifact's current description part index value.
	 */
	public void setCurrentPartIndex(Integer currentPartIndex) {
		// No bounds check here; a value outside 0..size-1 makes getCurrentDescriptionPart throw.
		mCurrentPartIndex = currentPartIndex;
	}

	/**
	 * Specifies whether or not the photo has been suggested for the artifact.
	 * 
	 * @return true if it has and false if it hasn't
	 */
	public boolean haveSuggestedPhoto() {
		return mSuggestedPhoto;
	}

	/**
	 * Sets whether or not the photo has been suggested for the artifact.
	 * 
	 * @param suggestedPhoto
	 *            true if it has, false if it hasn't
	 */
	public void setSuggestedPhoto(boolean suggestedPhoto) {
		mSuggestedPhoto = suggestedPhoto;
	}

	/**
	 * Sets the artifact's mission object.
	 */
	public void setMission(Mission mission) {
		mMission = mission;
	}

	/**
	 * Gets the artifact's star rating.
	 * 
	 * @return the integer star rating
	 */
	public Integer getStarRating() {
		return mStarRating;
	}

	/**
	 * Sets the artifact's star rating
	 */
	public void setStarRating(Integer rating) {
		mStarRating = rating;
	}

	/**
	 * Writes the artifact into a parcel.
	 * 
	 * @param out
	 *            the Destination of the object to write to
	 * @param flags
	 *            Field that controls the behavior of writing as a parcelable
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mTitle);
		// Each list is written as a count followed by its items, so the reader knows how many
		// items to read back; a null list would throw here.
		out.writeInt(mDescriptionParts.size());
		for (String str : mDescriptionParts)
			out.writeString(str);
		out.writeInt(mArrivalQuestions.size());
		for (Question question : mArrivalQuestions)
			question.writeToParcel(out, flags);
		out.writeInt(mDoubleBonusQuestions.size());
		for (Question question : mDoubleBonusQuestions)
			question.writeToParcel(out, flags);
		out.writeInt(mInstructions.size());
		for (Instruction instruction : mInstructions)
			instruction.writeToParcel(out, flags);
		// Booleans go in as a single byte, 1 or 0, and are read back as true for any nonzero
		// value.
		out.writeByte((byte) (mSuggestedPhoto ? 1 : 0));
		out.writeByte((byte) (mFound ? 1 : 0));
		// Unboxing a null star rating would throw a NullPointerException.
		out.writeInt(mStarRating);
		out.writeInt(mCurrentPartIndex);
		out.writeInt(mCompletedQuestionIndex);
	}

	/**
	 * Generates an instance of the Parcelable class.
	 */
	public static final Parcelable.Creator<Artifact> CREATOR = new Parcelable.Creator<Artifact>() {
		public Artifact createFromParcel(Parcel in) {
			// Delegates to the private constructor, which must read fields in exactly the order
			// writeToParcel writes them.
			return new Artifact(in);
		}

		public Artifact[] newArray(int size) {
			return new Artifact[size];
		}
	};

	/**
	 * Describes the kinds of special objects contained in this Parcelable's
	 * marshaled representation.
	 * 
	 * @return a bitmask indicating the set of special object types marshaled by
	 *         this Parcelable object instance.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Creates instance of Artifact. Must be kept in this order because it
	 * corresponds to writeToParcel().
	 * 
	 * @param in
	 *            the object that will be passed around
	 */
	private Artifact(Parcel in) {
		// mMission is not in the parcel, so a restored artifact has no mission until setMission is
		// called.
		mTitle = in.readString();
		int size = in.readInt();
		mDescriptionParts = new ArrayList<String>(size);
		for (int i = 0; i < size; i++)
			mDescriptionParts.add(in.readString());
		size = in.readInt();
		mArrivalQuestions = new ArrayList<Question>(size);
		for (int i = 0; i < size; i++) {
			Question question = Question.CREATOR.createFromParcel(in);
			// Back-references are not parcelled, so they are set again on each restored child.
			question.setArtifact(this);
			mArrivalQuestions.add(question);
		}
		size = in.readInt();
		mDoubleBonusQuestions = new ArrayList<Question>(size);
		for (int i = 0; i < size; i++) {
			Question question = Question.CREATOR.createFromParcel(in);
			question.setArtifact(this);
			mDoubleBonusQuestions.add(question);
		}
		size = in.readInt();
		mInstructions = new ArrayList<Instruction>(size);
		for (int i = 0; i < size; i++) {
			Instruction instruction = Instruction.CREATOR.createFromParcel(in);
			instruction.setArtifact(this);
			mInstructions.add(instruction);
		}
		mSuggestedPhoto = in.readByte() != 0;
		mFound = in.readByte() != 0;
		mStarRating = in.readInt();
		mCurrentPartIndex = in.readInt();
		mCompletedQuestionIndex = in.readInt();
	}
}
