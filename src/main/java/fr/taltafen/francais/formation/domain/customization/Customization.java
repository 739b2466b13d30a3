/*
 * Serializable holder for the two customization texts, so it can travel in a fragment's Bundle as
 * MainActivity passes it.
 */
package fr.taltafen.francais.formation.domain.customization;

import java.io.Serializable;

/**
 * Personnalisation de l'application : la préface (HTML) et le texte de promotion.
 */
public class Customization implements Serializable {

    /**
     * Fixed so that serialized copies stay readable across builds.
     */
    private static final long serialVersionUID = 1L;

    private String preface;
    private String promotion;

    public String getPreface() {
        return preface;
    }

    public void setPreface(String preface) {
        this.preface = preface;
    }

    public String getPromotion() {
        return promotion;
    }

    public void setPromotion(String promotion) {
        this.promotion = promotion;
    }
}
