/*
 * Runs the bonus brain-buster modal, one timed question taken from the hero. First the header
 * animates from the center to the top, and when that animation ends the Ready button, shield image
 * and points label appear. Pressing Ready hides those views, shows the question, its answers and a
 * countdown, and starts a 10-second timer. The QuestionPresenter calls questionAnswered when the
 * player answers, which cancels the timer. If the timer runs out instead, it shows "Time Up!" and
 * has the presenter reveal the answer. In both cases the Continue button appears, and pressing it
 * asks the activity to dismiss the modal.
 */
package com.ralrenex.historyhero;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Hero;
import com.ralrenex.historyhero.models.Question;

public class BrainBusterDialog extends GameModal implements QuestionPresenter.Listener, Animation.AnimationListener {
    private TextView pointsCountdownText;
    private HeroNavActivity heroNavActivity;
    private QuestionPresenter questionPresenter;
    private Button readyButton;
    private Button continueButton;
    private ViewGroup answerContainer;

    private TextView questionText;
    private TextView pointsText;
    private CountDownTimer timer;
    private ImageView shieldImage;
    private View characterWithBubble;

    private Animation moveHeaderAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bonus_brain_buster, container, false);
        Hero hero = ((HeroNavActivity)getActivity()).getHero();

        heroNavActivity = (HeroNavActivity)getActivity();

        /* Setup Ready button */
        readyButton = (Button) v.findViewById(R.id.ready_button);
        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startQuestion();
            }
        });
        readyButton.setVisibility(View.VISIBLE);

        /* Capture regions which start out hidden, revealing questions */
        characterWithBubble = v.findViewById(R.id.character_with_bubble);
        answerContainer = (ViewGroup)v.findViewById(R.id.answer_container);

        continueButton = (Button)v.findViewById(R.id.continue_button);

        /* "Grab" field */
        shieldImage = (ImageView)v.findViewById(R.id.shield_image);
        ImageView thoughtBubble = (ImageView)v.findViewById(R.id.thought_bubble);
        questionText = (TextView)v.findViewById(R.id.question_text);
        pointsText = (TextView) v.findViewById(R.id.points_label);
        pointsCountdownText = (TextView)v.findViewById(R.id.point_countdown);

        /* Setup click listener on Continue button */
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal goes through the activity rather than this fragment.
                heroNavActivity.dismissModalFragment();
            }
        });

        /* Shift "Points" label down the height of a Button, to make room for shown later ready button */
        View points = v.findViewById(R.id.points_label);
        int top = readyButton.getBottom() + 10;
        points.layout(points.getLeft(), top, points.getRight(), top + points.getHeight());

        /* Setup Headshot image */
        ImageView headShotImage = (ImageView)v.findViewById(R.id.headshot_image);
        headShotImage.setImageBitmap(hero.getCurrentCharacter().headshotBitmap());

        /* Setup Question */
        Question question = hero.getBonusBrainBusterQuestion();
        questionText.setText(question.getText());
        // Passing this dialog as the listener is how the presenter reports back through
        // questionAnswered.
        questionPresenter = new QuestionPresenter(heroNavActivity, question, this);
        // The answer text is drawn in a light grey.
        questionPresenter.setTextColor(Color.parseColor("#dedede"));

        TextView headerText = (TextView)v.findViewById(R.id.bbbq_header);

        /* Reset visibility to be hidden & start animation */
        continueButton.setVisibility(View.INVISIBLE);
        // These controls stay hidden until onAnimationEnd reveals them after the header has
        // finished moving.
        readyButton.setVisibility(View.INVISIBLE);
        shieldImage.setVisibility(View.INVISIBLE);
        pointsText.setVisibility(View.INVISIBLE);

        moveHeaderAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.move_from_center_to_top);
        // The header animation is the only one with a listener, and that listener is this dialog.
        moveHeaderAnimation.setAnimationListener(this);
        headerText.startAnimation(moveHeaderAnimation);

        /* Start animation for thinking */
        Animation thoughtBubbleAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_in);
        thoughtBubble.startAnimation(thoughtBubbleAnimation);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void startQuestion() {
        characterWithBubble.setVisibility(View.INVISIBLE);

        /* Hide ready button & grab */
        shieldImage.setVisibility(View.INVISIBLE);
        readyButton.setVisibility(View.INVISIBLE);
        pointsText.setVisibility(View.INVISIBLE);

        /* Reveal question, answer region, and points countdown */
        questionText.setVisibility(View.VISIBLE);
        answerContainer.setVisibility(View.VISIBLE);
        pointsCountdownText.setVisibility(View.VISIBLE);

        // The answer views are filled in only now, when the player presses Ready, and not when the
        // view is created.
        questionPresenter.updateViews(answerContainer);

        // Runs for 10,000 ms in total, with a tick about every 1,000 ms.
        timer = new CountDownTimer(1000 * 10, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds are truncated to whole seconds, so 9,980 ms shows
                // "9".
                pointsCountdownText.setText(String.format("%d", (int)(millisUntilFinished/1000.0)));
            }

            @Override
            public void onFinish() {
                pointsCountdownText.setTextColor(Color.RED);
                pointsCountdownText.setText("Time Up!");
                continueButton.setVisibility(View.VISIBLE);
                // When time runs out, the presenter reveals the answer in the same container it
                // filled.
                questionPresenter.showAnswer(answerContainer);
            }
        }.start();
    }

    @Override
    public void questionAnswered() {
        // This depends on startQuestion having created the timer already.
        timer.cancel();
        pointsCountdownText.setVisibility(View.INVISIBLE);
        continueButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The check makes sure only the header move animation reveals the controls.
        if(animation == moveHeaderAnimation) {
            /* Unhide Ready Button, grab, and points label on end of header animation */
            readyButton.setVisibility(View.VISIBLE);
            shieldImage.setVisibility(View.VISIBLE);
            pointsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
