/*
 * Declares an empty public class with no members.
 */
package com.welnemex.search;

public class SearchStub {
}
