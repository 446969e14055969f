/*
 * registerEncoder returns the registry, so registrations can be chained.
 */
package app.encoderconfig;

import app.encoding.ComplexEncoder;

/**
 * Where encoders are registered, per class.
 */
public interface EncoderRegistry {
    EncoderRegistry registerEncoder(Class clazz, ComplexEncoder encoder);
}
