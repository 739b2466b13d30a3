/*
 * Outcome of one exercise: id is the exercise's id and success tells whether it was passed. It is
 * not Serializable, so it cannot go into a Bundle as a serializable extra.
 */
package fr.taltafen.francais.formation.domain.exercise;

/**
 * Résultat d'un exercice ; son id est celui de l'exercice.
 */
public class Result {

    private Long id;
    private boolean success;

    public Result() {
    }

    public Result(Long id, boolean success) {
        this.id = id;
        this.success = success;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
