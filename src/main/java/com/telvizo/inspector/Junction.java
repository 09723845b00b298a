package com.telvizo.inspector;


/**
 * How the break of one SeqRef joins the break of its partner: direction 'I' or 'O', the base at
 * the break (the VCF's REF) and the glue sequence between the two.
 */
public class Junction {

    final char direction;
    final char mySide;
    final String glue;

    Junction(char direction, char mySide, String glue) {
        this.direction = direction;
        this.mySide = mySide;
        this.glue = glue;
    }
}
