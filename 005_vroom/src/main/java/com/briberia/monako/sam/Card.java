package com.briberia.monako.sam;

/**
 * The model of a card: the type of the card blocks of the equipment.
 */
public class Card
{
}
