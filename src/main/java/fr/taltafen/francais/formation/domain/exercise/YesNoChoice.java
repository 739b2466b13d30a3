/*
 * One choice offered to the user and whether it is correct. Being Serializable, lists of it can be
 * passed in a Bundle.
 */
package fr.taltafen.francais.formation.domain.exercise;

import java.io.Serializable;

/**
 * Un choix proposé et s'il est juste.
 */
public class YesNoChoice implements Serializable {

    private static final long serialVersionUID = 1L;

    private String choice;
    private boolean answer;

    public String getChoice() {
        return choice;
    }

    public void setChoice(String choice) {
        this.choice = choice;
    }

    public boolean isAnswer() {
        return answer;
    }

    public void setAnswer(boolean answer) {
        this.answer = answer;
    }
}
