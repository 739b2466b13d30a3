/*
 * Serializable record of a subtheme: name, description, SubthemeType and parent Theme. A subtheme
 * passed in a Bundle carries its theme with it. The id is a boxed Long that may be null, and
 * version has a setter but no getter here.
 */
package fr.taltafen.francais.formation.domain.theme;

import java.io.Serializable;

/**
 * Un sous-thème d'un thème, d'entraînement ou de test.
 */
public class Subtheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;
    private SubthemeType type;
    /**
     * Back-reference to the owning theme; it is serialized together with the subtheme.
     */
    private Theme parentTheme;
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

    public SubthemeType getType() {
        return type;
    }

    public void setType(SubthemeType type) {
        this.type = type;
    }

    public Theme getParentTheme() {
        return parentTheme;
    }

    public void setParentTheme(Theme parentTheme) {
        this.parentTheme = parentTheme;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
