/*
 * Holds an x, y position and a hit value, with no behaviour of its own.
 */
package jp.torlevan.blockbreak;

public class BlockParam {
  int x;
  int y;
  int hit;
}
