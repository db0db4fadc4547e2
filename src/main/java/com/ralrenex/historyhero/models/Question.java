/*
 * One multiple-choice question tied to an artifact: its title, text, answer choices and correct
 * index, plus scoring state. checkAnswer records each distinct wrong choice. On a correct choice
 * it sets the award from how many wrong choices were recorded, doubled for a double bonus
 * question. The double bonus flag is not read from JSON and comes through setDoubleBonus.
 * Construction resets to zero points and no attempts, and the whole state can travel through an
 * Android Parcel.
 */
package com.ralrenex.historyhero.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question extends Model implements Parcelable {

    private Artifact mArtifact;
    private String mTitle;
    private String mText;
    private ArrayList<String> mAnswers;
    private Integer mCorrectAnswerIndex;
    /**
     * Distinct wrong answer indexes; a repeated wrong choice is stored once and does not lower the
     * award further.
     */
    private Set<Integer> mAttempts;
    /**
     * Points earned so far; zero means not yet scored, which skipCurrentArtifact in HeroNavigator
     * uses to pick the questions it credits.
     */
    private Integer mPointsAwarded;
    private boolean mDoubleBonus;
    private boolean mSkipped;
    private boolean mBonus;

    public Question() {
        // Starts with zero points and no attempts; the Parcel constructor sets these from the
        // parcel instead.
        reset();
    }

    public static ArrayList<Question> questionsFromJSONArray(JSONArray questions) throws JSONException {
        ArrayList<Question> rval= new ArrayList<Question>();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject questionJSON = questions.getJSONObject(i);
            Question question = questionFromJSONObject(questionJSON);
            rval.add(question);
        }
        return rval;
    }

    private static Question questionFromJSONObject(JSONObject questionJSON) throws JSONException {
        Question question = new Question();
        question.mTitle = questionJSON.getString("title");
        question.mText = questionJSON.getString("text");
        question.mAnswers = stringListFromJSONArray(questionJSON.getJSONArray("answers"));
        // All four keys are required; a missing key throws JSONException.
        question.mCorrectAnswerIndex = questionJSON.getInt("correctAnswerIndex");
        return question;
    }

    public boolean isDoubleBonus() {
        return mDoubleBonus;
    }

    public void setDoubleBonus(boolean doubleBonus) {
        this.mDoubleBonus = doubleBonus;
    }

    public void setPointsAwarded(Integer pointsAwarded) {
        this.mPointsAwarded = pointsAwarded;
    }

    public Integer getPointsAwarded() {
        return mPointsAwarded;
    }

    public void reset() {
        mPointsAwarded = 0;
        mAttempts = new HashSet<Integer>();
    }

    public Artifact getArtifact() {
        return mArtifact;
    }

    public void setArtifact(Artifact artifact) {
        this.mArtifact = artifact;
    }

    public ArrayList<String> getAnswers() {
        return mAnswers;
    }
    public String getTitle() { return mTitle; }
    public String getText() {
        return mText;
    }
    public Integer getCorrectAnswerIndex() {
        return mCorrectAnswerIndex;
    }

    public boolean isCompleted() {
        // A question counts as done once it is skipped or scored above zero.
        return (mSkipped || mPointsAwarded > 0);
    }

    public boolean checkAnswer(Integer answerIndex) {
        boolean correct = false;
        if (answerIndex == mCorrectAnswerIndex) {
            correct = true;
            // Count points awarded for correct answer.
            addPointsForSuccessfulAnswer();
        } else {
            // Only wrong answers are recorded; they feed the award tiers and alreadyTriedAnswer.
            mAttempts.add(answerIndex);
        }
        return  correct;
    }

    public boolean alreadyTriedAnswer(Integer answerIndex) {
        return mAttempts.contains(answerIndex);
    }

    public void addPointsForSuccessfulAnswer() {
        // Award tiers by count of distinct wrong answers: 0 gives 1000, 1 gives 750, 2 gives 500,
        // 3 gives 250; four or more leave the award as it was, zero after a reset.
        switch (mAttempts.size()) {
            case 0:
                mPointsAwarded = 1000;
                break;
            case 1:
                mPointsAwarded = 750;
                break;
            case 2:
                mPointsAwarded = 500;
                break;
            case 3:
                mPointsAwarded = 250;
                break;
            default:
                break;
        }

        if (mDoubleBonus) {
            // Example: a double bonus question answered after two wrong tries gets 500 × 2 = 1000.
            mPointsAwarded = mPointsAwarded * 2;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the Parcel constructor; lists go out as a count followed by their
        // elements, and the artifact link is not written.
        out.writeByte((byte) (mDoubleBonus ? 1 : 0));
        out.writeString(mTitle);
        out.writeString(mText);
        out.writeInt(mAnswers.size());
        for (String answer : mAnswers) {
            out.writeString(answer);
        }
        out.writeInt(mCorrectAnswerIndex);
        out.writeInt(mPointsAwarded);
        out.writeInt(mAttempts.size());
        for (Integer attempt : mAttempts) {
            out.writeInt(attempt);
        }
        out.writeByte((byte) (mSkipped ? 1 : 0));
        out.writeByte((byte) (mBonus ? 1 : 0));
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    private Question(Parcel in) {
        mDoubleBonus = in.readByte() != 0;
        mTitle = in.readString();
        mText = in.readString();
        int answerCount = in.readInt();
        mAnswers = new ArrayList<String>(answerCount);
        for (int i = 0; i < answerCount; i++) {
            mAnswers.add(in.readString());
        }
        mCorrectAnswerIndex = in.readInt();
        mPointsAwarded = in.readInt();
        int attemptCount = in.readInt();
        mAttempts = new HashSet<Integer>(attemptCount);
        for (int i = 0; i < attemptCount; i++) {
            mAttempts.add(in.readInt());
        }
        mSkipped = in.readByte() != 0;
        mBonus = in.readByte() != 0;
    }
}
