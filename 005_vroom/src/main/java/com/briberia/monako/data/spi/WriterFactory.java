package com.briberia.monako.data.spi;

/**
 * Makes writers.
 */
public interface WriterFactory {

	Writer newWriter();
}
