/*
 * Maps an exercise type to the screen class that plays it and returns an Intent for that screen;
 * the caller starts it.
 */
package fr.taltafen.francais.formation.utils;

import android.content.Context;
import android.content.Intent;

import fr.taltafen.francais.formation.activity.ExerciseDragNDropActivity;
import fr.taltafen.francais.formation.activity.ExerciseLinkActivity;
import fr.taltafen.francais.formation.activity.ExerciseQCMActivity;
import fr.taltafen.francais.formation.activity.ExerciseYesNoActivity;
import fr.taltafen.francais.formation.domain.exercise.ExerciseType;

/**
 * Outils communs aux écrans.
 */
public class ActivityUtils {

    /**
     * @return l'Intent de l'écran qui affiche un exercice de ce type
     */
    public static Intent getExerciseAppropriateIntent(Context context, ExerciseType type) {
        // Switching on a null type throws NullPointerException. MULTIPLE_CHOICES, DRAG_N_DROP and
        // LINK each have their own screen; every other value falls through to the yes/no screen.
        switch (type) {
            case MULTIPLE_CHOICES:
                return new Intent(context, ExerciseQCMActivity.class);
            case DRAG_N_DROP:
                return new Intent(context, ExerciseDragNDropActivity.class);
            case LINK:
                return new Intent(context, ExerciseLinkActivity.class);
            default:
                return new Intent(context, ExerciseYesNoActivity.class);
        }
    }
}
