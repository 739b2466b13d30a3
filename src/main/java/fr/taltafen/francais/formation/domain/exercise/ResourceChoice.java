package fr.taltafen.francais.formation.domain.exercise;

import java.io.Serializable;

/**
 * Pairs a question reference with the selected answer reference; two choices are equal only when
 * both references match.
 */
public class ResourceChoice implements Serializable{

    private static final long serialVersionUID = -7695146691150661169L;

    public ResourceChoice(){}

    public ResourceChoice(String choiceRef, String answerRef) {
        this.choiceRef = choiceRef;
        this.answerRef = answerRef;
    }

    /**
     * Reference de la question
     */
    private String choiceRef;
    /**
     * Reference de la réponse selectionnee
     */
    private String answerRef;

    /**
     * @return the choiceRef
     */
    public String getChoiceRef() {
        return choiceRef;
    }
    /**
     * @param choiceRef the choiceRef to set
     */
    public void setChoiceRef(String choiceRef) {
        this.choiceRef = choiceRef;
    }
    /**
     * @return the answerRef
     */
    public String getAnswerRef() {
        return answerRef;
    }
    /**
     * @param answerRef the answerRef to set
     */
    public void setAnswerRef(String answerRef) {
        this.answerRef = answerRef;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof ResourceChoice)) return false;
        else {
            // The refs of this instance are dereferenced directly, so both must be set before
            // equals is called.
            return this.getAnswerRef().equals(((ResourceChoice) o).getAnswerRef()) &&
                    this.getChoiceRef().equals(((ResourceChoice) o).getChoiceRef());
        }
    }
}
