/*
 * Declares the two subtheme kinds, TRAINING and TEST.
 */
package fr.taltafen.francais.formation.domain.theme;

public enum SubthemeType {
    TRAINING ,
    TEST
}
