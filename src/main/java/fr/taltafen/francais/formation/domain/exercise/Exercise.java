/*
 * Serializable record of one exercise: name, type, difficulty, its parent ExerciseSet and its
 * content. The questions stay as JSON text in content, for the screen of its type to parse, and
 * triggerRef holds a resource id as text.
 */
package fr.taltafen.francais.formation.domain.exercise;

import java.io.Serializable;

/**
 * Un exercice ; content garde en JSON les questions et réponses de son type, triggerRef l'id de
 * la ressource affichée au-dessus de l'exercice.
 */
public class Exercise implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so unlike the int fields it may be null.
     */
    private Long id;
    private String name;
    private ExerciseType type;
    private int difficulty;
    private String triggerRef;
    /**
     * Serialized along with the exercise, so its set, that set's subtheme and their theme all
     * travel with it in a Bundle.
     */
    private ExerciseSet parentExerciseSet;
    private String content;
    /**
     * Written through setVersion; this class offers no getter for it.
     */
    private int version;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExerciseType getType() {
        return type;
    }

    public void setType(ExerciseType type) {
        this.type = type;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public String getTriggerRef() {
        return triggerRef;
    }

    public void setTriggerRef(String triggerRef) {
        this.triggerRef = triggerRef;
    }

    public ExerciseSet getParentExerciseSet() {
        return parentExerciseSet;
    }

    public void setParentExerciseSet(ExerciseSet parentExerciseSet) {
        this.parentExerciseSet = parentExerciseSet;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
