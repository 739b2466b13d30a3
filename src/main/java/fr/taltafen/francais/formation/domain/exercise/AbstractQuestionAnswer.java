/*
 * Common base of the question/answer types. It holds the id, the owning Exercise and the index of
 * the right choice, and makes each subclass supply its own clone.
 */
package fr.taltafen.francais.formation.domain.exercise;

import java.io.Serializable;

/**
 * Base des questions/réponses d'un exercice. questionAnswerIndex est l'indice de la bonne réponse
 * parmi les choix.
 */
public abstract class AbstractQuestionAnswer implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private Exercise exercise;
    private int questionAnswerIndex;

    public void setId(long id) {
        this.id = id;
    }

    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
    }

    public int getQuestionAnswerIndex() {
        return questionAnswerIndex;
    }

    public void setQuestionAnswerIndex(int questionAnswerIndex) {
        this.questionAnswerIndex = questionAnswerIndex;
    }

    /**
     * Redeclares Object.clone as public and abstract, with a covariant return, so callers get a
     * copy without a cast or CloneNotSupportedException.
     */
    @Override
    public abstract AbstractQuestionAnswer clone();
}
