/*
 * Checks the model rules directly, without any screens. A question's award falls from 1000 by 250
 * per miss and is doubled for bonus questions. A hero's celebration unlock falls due each time the
 * points pass another quarter of the mission's maximum.
 */
package com.ralrenex.historyhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrenex.historyhero.models.Hero;
import com.ralrenex.historyhero.models.Question;
import com.ralrenex.historyhero.models.SiteData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scoring and unlocking rules that questions and celebrations rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Builds a question with six answers and the right one last, so up to five wrong answers
     * (indexes 0 to 4) can come before it.
     */
    private Question question() throws Exception {
        return Question.questionsFromJSONArray(new JSONArray(
                "[{\"title\":\"t\",\"text\":\"q\",\"answers\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"],\"correctAnswerIndex\":5}]")).get(0);
    }

    @Test
    public void pointsFallWithEachMissAndDoubleOnBonusQuestions() throws Exception {
        // expected[misses] is the award after that many wrong answers: 1000 less 250 for each,
        // reaching 0 at four.
        int[] expected = {1000, 750, 500, 250, 0};
        for (int misses = 0; misses < expected.length; misses++) {
            Question question = question();
            for (int i = 0; i < misses; i++) {
                assertFalse(question.checkAnswer(i));
            }
            assertTrue(question.checkAnswer(5));
            assertEquals(expected[misses], (int) question.getPointsAwarded());
        }
        // One miss and then the right answer gives 750, doubled to 1500 for a bonus question.
        Question bonus = question();
        bonus.setDoubleBonus(true);
        bonus.checkAnswer(0);
        bonus.checkAnswer(5);
        assertEquals(1500, (int) bonus.getPointsAwarded());
    }

    @Test
    public void celebrationUnlocksComeAtEachQuarterOfTheMissionsPoints() throws Exception {
        Hero hero = new Hero(RuntimeEnvironment.getApplication());
        hero.setMission(SiteData.loadSite("riverton", "old_mill", null, RuntimeEnvironment.getApplication()).getMissions().get(0));
        // Three artifacts: 15000 points at most.
        hero.addPoints(3750);
        // 3750 is exactly a quarter and not yet past it; one more point crosses the threshold.
        assertFalse(hero.isCelebrationUnlockDue());
        hero.addPoints(1);
        assertTrue(hero.isCelebrationUnlockDue());
        // Unlocking returns the move's name and clears the due flag until the next quarter: 7501
        // passes 7500.
        assertEquals("Dance", hero.unlockNextCelebration());
        assertFalse(hero.isCelebrationUnlockDue());
        hero.addPoints(3750);
        assertTrue(hero.isCelebrationUnlockDue());
    }
}
