/*
 * Serializable FAQ group: a title and its ordered list of questions.
 */
package com.veldezo.mykireader.model;

import java.io.Serializable;
import java.util.List;

public class FaqSection implements Serializable {
    public String title;
    public List<FaqQuestion> questions;
}
