/*
 * Holds a yes/no answer as one YesNoChoice and copies it through clone.
 */
package fr.taltafen.francais.formation.domain.exercise;

public class YesNoQuestionAnswer extends AbstractQuestionAnswer {

    private static final long serialVersionUID = -2129714817127050668L;
    private YesNoChoice choice;

    public YesNoChoice getChoice() {
        return choice;
    }

    public void setChoice(YesNoChoice choice) {
        this.choice = choice;
    }

    @Override
    public AbstractQuestionAnswer clone() {
        YesNoQuestionAnswer answer = new YesNoQuestionAnswer();
        // The copy refers to the same YesNoChoice object; a null choice copies as null.
        answer.setChoice(getChoice());
        return answer;
    }
}
