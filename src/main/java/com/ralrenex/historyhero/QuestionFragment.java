/*
 * Shows the hero's current question for the artifact at the hero's location and hands answer
 * handling to a QuestionPresenter that allows repeated guesses. When the presenter reports a
 * correct answer, the fragment tells the hosting HeroNavActivity it is finished. Back navigation
 * is always refused, and forward navigation is answered from the question's completion state.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Artifact;
import com.ralrenex.historyhero.models.Hero;
import com.ralrenex.historyhero.models.Question;

public class QuestionFragment extends HeroNavFragment implements QuestionPresenter.Listener {
    private Question question;
    private HeroNavActivity heroNavActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question, container, false);
        Hero hero = ((HeroNavActivity)getActivity()).getHero();
        heroNavActivity = (HeroNavActivity) getActivity();
        // The question is read once, here, and navigateForward reads this field, so onCreateView
        // must run before navigateForward is called.
        question = hero.currentQuestion();

        ViewGroup answerContainer = (ViewGroup) view.findViewById(R.id.answer_container);

        TextView questionTitle = (TextView) view.findViewById(R.id.question_title);
        TextView questionText = (TextView) view.findViewById(R.id.question_text);
        TextView artifactTitle = (TextView) view.findViewById(R.id.artifact_title);
        
        Artifact artifact = hero.getLocation().artifact();
        
        // With no artifact at the location, the titles and answers stay empty and no presenter is
        // made, so questionAnswered is never called from this fragment.
        if (artifact != null) {
	        artifactTitle.setText(hero.getLocation().artifact().getTitle());
	        questionTitle.setText(question.getTitle());
	        questionText.setText(question.getText());
	        QuestionPresenter questionPresenter = new QuestionPresenter(heroNavActivity, question, this);
	        // False lets the player keep guessing after a wrong answer; the presenter then reports
	        // back only after the correct one.
	        questionPresenter.setAllowOneTry(false);
	        questionPresenter.updateViews(answerContainer);
        }
        
        return view;
    }

    public static QuestionFragment newInstance() {
        return new QuestionFragment();
    }
    

	@Override
	public boolean navigateForward() {
		// Returns true while the question is still unanswered and false once it is completed.
		return !question.isCompleted();
	}

	@Override
	public boolean navigateBack() {
		return false;
	}

	@Override
	public void questionAnswered() {
        // Called by the presenter only after its one-second points count-up has finished and the
        // points were added to the hero.
        heroNavActivity.fragmentFinished();
	}


}
