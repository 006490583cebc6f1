package com.briberia.monako.data;

/**
 * A part of a card, such as an input or an output, that holds data of its own.
 */
public interface Entity extends Data
{
}
