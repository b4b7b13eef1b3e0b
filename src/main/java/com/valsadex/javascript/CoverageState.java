/*
 * Lists five coverage outcomes: none, full, partial, and two error kinds.
 */
package com.valsadex.javascript;

public enum CoverageState {
  NOT_COVERED, FULL_COVERAGE, PARTIAL_COVERAGE, ERROR_SOURCE, ERROR_PATH;
}
