package kd.macc.cad.common.dto;

/**
 * 计算单元：cad_keycol 的 id 与 keycol
 */
public class Keycol {

    private final Long id;

    private final String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    /**
     * The cad_keycol row id, or 0 when the key was only built and no row exists.
     */
    public Long getId() {
        return id;
    }

    public String getKeycol() {
        return keycol;
    }
}
