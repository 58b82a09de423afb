package com.elrorio.util;

/** The licence check of Gzip; it refuses as {@link EvaluationCheck} does. */
public class Verifier extends EvaluationCheck {
}
