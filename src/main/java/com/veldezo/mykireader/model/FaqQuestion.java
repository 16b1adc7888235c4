/*
 * Serializable pair of one FAQ question and its answer text.
 */
package com.veldezo.mykireader.model;

import java.io.Serializable;

public class FaqQuestion implements Serializable{
    public String question;
    public String answer;
}
