/*
 * An immutable particle name for the renderer. EMPTY carries an empty name and is the fallback
 * when no effect config can be read.
 */
package vfxconfig;

/**
 * The particles that an effect hands to the renderer. EMPTY stands for no effect.
 */
public class ParticleConfig {

    public static final ParticleConfig EMPTY = new ParticleConfig("");

    public final String particleName;

    public ParticleConfig(String particleName) {
        this.particleName = particleName;
    }
}
