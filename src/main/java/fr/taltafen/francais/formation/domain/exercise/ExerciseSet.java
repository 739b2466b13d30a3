/*
 * Serializable record of one exercise set within a subtheme, with its charged and purchased flags
 * and a price. A charged set is expected to open only once purchased, as ChargedExerciseSetTest
 * checks.
 */
package fr.taltafen.francais.formation.domain.exercise;

import fr.taltafen.francais.formation.domain.theme.Subtheme;

import java.io.Serializable;

/**
 * Un ensemble d'exercices d'un sous-thème ; un ensemble payant n'est ouvert qu'une fois acheté.
 */
public class ExerciseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;
    /**
     * charged and purchased are two separate flags; purchased is the one that records a bought
     * set.
     */
    private boolean charged;
    private boolean purchased;
    /**
     * Display text with its currency, such as "2,99 €", not a number; only a setter exists here.
     */
    private String price;
    /**
     * Serialized with the set, so the subtheme and its theme come along.
     */
    private Subtheme parentSubtheme;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCharged() {
        return charged;
    }

    public void setCharged(boolean charged) {
        this.charged = charged;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Subtheme getParentSubtheme() {
        return parentSubtheme;
    }

    public void setParentSubtheme(Subtheme parentSubtheme) {
        this.parentSubtheme = parentSubtheme;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
