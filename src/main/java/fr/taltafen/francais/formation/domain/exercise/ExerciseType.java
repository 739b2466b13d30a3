/*
 * Names the four exercise kinds: yes/no, multiple choice, drag-and-drop, link.
 */
package fr.taltafen.francais.formation.domain.exercise;

public enum ExerciseType {
    YES_NO, MULTIPLE_CHOICES, DRAG_N_DROP , LINK
}
