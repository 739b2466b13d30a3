/*
 * Holds a multiple-choice answer as a question text plus a list of YesNoChoice values, and copies
 * both through clone.
 */
package fr.taltafen.francais.formation.domain.exercise;

import java.util.ArrayList;
import java.util.List;

public class MultipleChoiceQuestionAnswer extends AbstractQuestionAnswer {

    private static final long serialVersionUID = -2129714817127050668L;
    private String question;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<YesNoChoice> getChoices() {
        return choices;
    }

    public void setChoices(List<YesNoChoice> choices) {
        this.choices = choices;
    }

    /**
     * Starts empty so clone can add into the fresh answer's list without a null check.
     */
    private List<YesNoChoice> choices = new ArrayList<>();

    @Override
    public AbstractQuestionAnswer clone() {
        MultipleChoiceQuestionAnswer answer = new MultipleChoiceQuestionAnswer();
        answer.setQuestion(getQuestion());
        // The copy gets its own list but shares the YesNoChoice elements.
        answer.getChoices().addAll(getChoices());
        return answer ;
    }
}
