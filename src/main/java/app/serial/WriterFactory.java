package app.serial;

import i5.b0_2;

/**
 * Supplies ObjectWriter instances for T without any configuration argument.
 */
public interface WriterFactory<T extends b0_2> {

    ObjectWriter<T> createWriter();
}
