/*
 * A configure implementation adds its encoders through registerEncoder, one call per class.
 */
package app.encoderconfig;

/**
 * Registers a set of encoders on a registry.
 */
public interface EncoderConfigurer {
    void configure(EncoderRegistry registry);
}
