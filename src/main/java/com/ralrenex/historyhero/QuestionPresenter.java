/*
 * Fills a container with one tappable row per answer of a Question and reacts to taps through the
 * Question model. A correct tap counts the activity's points label up from the hero's current
 * total by the question's award over about one second. Only then does it add the points to the
 * hero and notify the Listener. A wrong tap dims that row, and if allowOneTry is set (the
 * default), it also dims every other wrong row and notifies the Listener at once. The animation
 * start time and starting points are set in answerTapped and read on every updatePoints tick.
 */
package com.ralrenex.historyhero;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Question;

public class QuestionPresenter {
	private Question mQuestion;
    /**
     * Set on a correct tap and read by every updatePoints tick, together with mPointsStart, to
     * compute the label value.
     */
    private long mPointsAnimStartTime;
    private Integer mPointsStart;
    private boolean allowOneTry = true;
    /**
     * Zero means the answer text keeps the colour from the layout.
     */
    private int textColor = 0;
    private HeroNavActivity activity;
    private Listener listener;
    
    public interface Listener {
    	public void questionAnswered();
    }
    
	public QuestionPresenter(HeroNavActivity activity, Question question, Listener listener) {
		this.activity = activity;
		this.mQuestion = question;
		this.listener = listener;
	}
    /**
     * Interpolates linearly with elapsed capped at 1000 ms; e.g. start 40, award 10, 500 ms gives
     * 40 + 10 * 0.5 = 45. It reposts itself every 10 ms until the cap, then shows the final value,
     * adds the award to the hero and calls the listener, which happens once per animation.
     */
    private void updatePoints() {
        long elapsed = (System.currentTimeMillis() - mPointsAnimStartTime);
        if (elapsed > 1000) {
            elapsed = 1000;
        }
        int curPoints = (int) (mPointsStart + (mQuestion.getPointsAwarded() * (elapsed / 1000.0)));
        activity.updatePointsLabel(curPoints);
        if (elapsed < 1000) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    updatePoints();
                }
            }, 10);
        } else {
        	activity.getHero().addPoints(mQuestion.getPointsAwarded());
            listener.questionAnswered();
        }
    }
    
    /**
     * @return the textColor
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * @param textColor to set
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setAllowOneTry(boolean allowOneTry) {
        this.allowOneTry = allowOneTry;
    }

    public void disableAnswer(View view) {
        // Equal start and end alpha with fill-after leaves the view at half opacity for good, and
        // clearing the click listener stops further taps.
        AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true); // Tell it to persist after the animation ends

        view.startAnimation(alpha);
        view.setOnClickListener(null);
    }

    /**
     * Every child except the one at the correct answer index is dimmed; this relies on child
     * positions matching answer indexes, as updateViews arranges.
     */
    public void showAnswer(ViewGroup answerContainer) {
        // disable the rest of the views
        int c = answerContainer.getChildCount();
        for (int i=0; i < c; i++) {
            if (i != mQuestion.getCorrectAnswerIndex()) {
                disableAnswer(answerContainer.getChildAt(i));
            }
        }
    }

    /**
     * guessIdx is the row's position in its container, and checkAnswer's result picks the correct
     * or the wrong branch.
     */
    private void answerTapped(View view, Integer guessIdx) {
        if (mQuestion.isCompleted()) {
            return;
        }

        TextView showText;
        if (mQuestion.checkAnswer(guessIdx)) {
            showText= (TextView) view.findViewById(R.id.points_text);
            Integer pointsAwarded = mQuestion.getPointsAwarded();
            showText.setText("+" + pointsAwarded.toString());

            // start the points label animation
            mPointsAnimStartTime = System.currentTimeMillis();
            // The starting total is taken before any points are added, since addPoints runs only
            // when the count-up ends.
            mPointsStart = activity.getHero().getPoints();

            Handler handler = new Handler();
            // After 50 ms the count-up starts and the other rows are dimmed.
            handler.postDelayed(new Runnable() {
                public void run() {
                    updatePoints();
                    showAnswer((ViewGroup) view.getParent());
                }
            }, 50);
            // and disable this view
            view.setOnClickListener(null);
        } else {
            showText = (TextView) view.findViewById(R.id.incorrect_text);
            disableAnswer(view);
            // When this is false, only the tapped row is dimmed, the player may try the remaining
            // rows, and the listener is not called.
            if (allowOneTry) {
                showAnswer((ViewGroup) view.getParent());
                listener.questionAnswered();
            }

        }

        // The chosen label, "+points" or the incorrect text, fades in and keeps its final state.
        showText.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in_and_up);
        fadeInAnimation.setFillAfter(true);
        showText.startAnimation(fadeInAnimation);
    }

    public void updateViews(ViewGroup answerContainer) {

        // Old rows are cleared first, so repeat calls don't duplicate rows and child positions
        // start at zero.
        answerContainer.removeAllViews();

        // Only four labels exist, so a question may have at most four answers; a fifth would index
        // past this array.
        String[] answerButtonTitles = new String[]{"A", "B", "C", "D"};
        Integer currentButtonIdx = 0;

        LayoutInflater inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        if (mQuestion != null) {
            for(String answer: mQuestion.getAnswers()) {
                // indexOf returns the first match, so two answers with identical text both get the
                // first one's index.
                Integer answerIndex = mQuestion.getAnswers().indexOf(answer);

                View answerView = inflater.inflate(R.layout.answer, answerContainer, false);

                TextView button = (TextView) answerView.findViewById(R.id.button);
                button.setText(answerButtonTitles[currentButtonIdx++]);
                TextView answerText = (TextView) answerView.findViewById(R.id.answer_text);
                if (textColor != 0) {
                    answerText.setTextColor(textColor);
                }
                answerText.setText(answer);

                // For a completed question, only the correct row stays at full opacity, and no row
                // gets a click listener.
                if (mQuestion.isCompleted()) {
                    if (!answerIndex.equals(mQuestion.getCorrectAnswerIndex())) {
                        disableAnswer(answerView);
                    }
                } else if (mQuestion.alreadyTriedAnswer(answerIndex)){
                    disableAnswer(answerView);
                }  else {
                    answerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The container position equals the answer index because rows are
                            // added in list order into an emptied container.
                            answerTapped(view, answerContainer.indexOfChild(view));
                        }
                    });
                }

                answerContainer.addView(answerView);


            }
        }
    }

}
