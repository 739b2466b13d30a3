/*
 * Serializable record of a training theme, the top of the Theme, Subtheme, ExerciseSet, Exercise
 * chain. MainActivity passes the list of themes in a Bundle under "theme".
 */
package fr.taltafen.francais.formation.domain.theme;

import java.io.Serializable;

/**
 * Un thème de formation ; logoRef est l'id de la ressource de son logo.
 */
public class Theme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;
    /**
     * Kept as a String although Resource ids are Long, so a lookup must convert it first.
     */
    private String logoRef;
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

    public String getLogoRef() {
        return logoRef;
    }

    public void setLogoRef(String logoRef) {
        this.logoRef = logoRef;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
