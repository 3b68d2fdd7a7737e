/*
 * Stand-in for the outside helper library x.*: x.lib.Random, a java.util.Random.
 */
package x.lib;

public class Random extends java.util.Random {
}
