/*
 * A resource stored on the device: its id, local file path and MIME type. Theme.logoRef and
 * Exercise.triggerRef hold such ids as text, and FileUtils.getResource reads a text resource from
 * localUri.
 */
package fr.taltafen.francais.formation.domain.resource;

/**
 * Une ressource (image, texte, audio, vidéo) stockée sur l'appareil.
 */
public class Resource {

    private Long id;
    private String localUri;
    private String mimeType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
