package com.elrorio.util;

/** The licence check of MimeMessage(); it refuses as {@link EvaluationCheck} does. */
public class UsageCheck extends EvaluationCheck {
}
