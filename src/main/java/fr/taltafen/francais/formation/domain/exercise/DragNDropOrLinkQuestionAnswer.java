/*
 * Holds a drag-and-drop or link answer as a list of ResourceChoice pairings and copies it through
 * clone.
 */
package fr.taltafen.francais.formation.domain.exercise;

import java.util.ArrayList;
import java.util.List;

public class DragNDropOrLinkQuestionAnswer extends AbstractQuestionAnswer {

    private static final long serialVersionUID = 7606921681810840675L;

    public List<ResourceChoice> getChoices() {
        return choices;
    }

    public void setChoices(List<ResourceChoice> choices) {
        this.choices = choices;
    }

    private List<ResourceChoice> choices = new ArrayList<>();

    @Override
    public AbstractQuestionAnswer clone() {
        DragNDropOrLinkQuestionAnswer answer = new DragNDropOrLinkQuestionAnswer();
        // The copy gets its own list but shares the ResourceChoice objects themselves.
        answer.getChoices().addAll(getChoices());
        return answer ;
    }
}
