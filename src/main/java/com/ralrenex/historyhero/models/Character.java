/*
 * Holds a fixed roster of nine playable characters, loads each one's images and bio text from app
 * assets, and drives its on-screen animation by sending string messages into a Unity scene.
 * allCharacters builds the roster on its first call and caches it in a static field, so every
 * later call returns the same instances. findCharacterById searches that roster. Asset paths are
 * built from the character id. Display commands go to one of two Unity objects chosen by gender,
 * with the initials telling that object which character to show.
 */
package com.ralrenex.historyhero.models;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralrenex.historyhero.IOUtils;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Representation of a playable character.
 */

public class Character extends Model {
  public enum Gender {
    MALE, FEMALE
  }

  /**
   * Null until the first allCharacters call; shared by all callers after that.
   */
  private static ArrayList<Character> mAllCharacters = null;

  public static ArrayList<Character> allCharacters(Context context) {
    // Built only on the first call, so every Character keeps the Context passed then and later
    // context arguments are ignored.
    if (mAllCharacters == null) {
      mAllCharacters = new ArrayList<>(Arrays.asList(new Character[]{
          new Character(context, "hunter_relik",      "Hunter Relik",      "hr", Gender.MALE),
          new Character(context, "ally_n_blast",      "Ally N. Blast",     "ab", Gender.FEMALE),
          new Character(context, "scout_sonner",      "Scout Sonner",      "ss", Gender.MALE),
          new Character(context, "art_e_fact",        "Art E. Fact",       "af", Gender.MALE),
          new Character(context, "blaze_glorie",      "Blaze Glorie",      "bg", Gender.FEMALE),
          new Character(context, "rex_plore_3000",    "Rex Plore 3000",    "rp", Gender.MALE),
          new Character(context, "atlas_mapp",        "Atlas Mapp",        "am", Gender.MALE),
          new Character(context, "dane_jerr",         "Dane Jerr",         "dj", Gender.FEMALE),
          new Character(context, "meg_a_pixle",       "Meg A. Pixle",      "mp", Gender.FEMALE)
      }));
    }
    return mAllCharacters;
  }

  /**
   * Linear scan with a case-sensitive equals on the id; returns null when nothing matches,
   * including for a null id.
   */
  public static Character findCharacterById(String characterId, Context context) {
    for (Character character : allCharacters(context)) {
      if (character.getCharacterId().equals(characterId)) {
        return character;
      }
    }
    return null;
  }

  private String mCharacterId;
  private String mInitials;
  private String mFullName;
  private Gender mGender;
  /**
   * Used only to reach the app's assets for the bitmap and bio loaders.
   */
  private Context mContext;

  /**
   * Creates a character.
   */

  public Character(Context context, String characterId, String fullName, String initials, Gender gender) {
    mContext = context;
    mCharacterId = characterId;
    mInitials = initials;
    mFullName = fullName;
    mGender = gender;
  }

  /**
   * Provides the bitmap of a certain prefix of image.
   *
   * @param prefix the type of image to return
   * @return the provided bitmap
   */
  public Bitmap getBitmapForPrefix(String prefix) {
    AssetManager assetManager = mContext.getAssets();
    InputStream ims = null;
    Bitmap bitmap = null;

    try {
      // For example, prefix "oath" with id hunter_relik opens characters/oath_hunter_relik.png; an
      // IOException prints a trace and leaves the result null.
      ims = assetManager.open("characters/" + prefix + "_" + mCharacterId + ".png");
      bitmap = BitmapFactory.decodeStream(ims);
      ims.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return bitmap;
  }

  /**
   * These wrappers differ only in the fixed prefix, so a new image type needs a matching
   * prefix-named file for each character.
   */
  public Bitmap bitmap() {
    return getBitmapForPrefix("character");
  }

  public Bitmap oathBitmap() {
    return getBitmapForPrefix("oath");
  }

  public Bitmap cameraBitmap() {
    return getBitmapForPrefix("camera");
  }

  public Bitmap headshotBitmap() {
    return getBitmapForPrefix("head_shot");
  }

  public Bitmap medalBitmap() {
    return getBitmapForPrefix("medal");
  }

  /**
   * Provides the character's bio from the asset folder
   *
   * @return the provided text
   */
  public String getBio() {
    AssetManager assetManager = mContext.getAssets();
    InputStream ims = null;
    String text = null;

    try {
      // Reads characters/<id>.bio as text; the result stays null if the asset cannot be opened or
      // read.
      ims = assetManager.open("characters/" + getCharacterId() + ".bio");
      text = IOUtils.convertStreamToString(ims);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return text;
  }

  public void sendCommand(String command, String arg) {
    // Female characters address one Unity object and male characters another; arg is passed
    // unchanged as the message's string parameter.
    String objectName = (mGender == Gender.FEMALE ? "FEMALES_01" : "MALES_01");
    UnityPlayer.UnitySendMessage(objectName, command, arg);
  }

  public void show() {
    // The initials tell the gender's Unity object which character to display.
    sendCommand("ShowCharacter", mInitials);
  }

  public void hide() {
    // Hide, pause and unpause commands need no argument, so they send an empty string.
    sendCommand("HideCharacter", "");
  }
  public void showMove(String animationName) {
    sendCommand("ShowMove", animationName);
  }

  public void pause() {
    sendCommand("PauseAnim", "");
  }

  public void unpause() {
    sendCommand("UnpauseAnim", "");
  }

  public String getFullName() {
    return mFullName;
  }

  public String getCharacterId() {
    return mCharacterId;
  }
}
