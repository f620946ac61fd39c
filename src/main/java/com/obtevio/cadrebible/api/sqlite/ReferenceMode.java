/*
 * The picker's steps; a selection click moves from each step to the next.
 */
package com.obtevio.cadrebible.api.sqlite;

enum ReferenceMode {
  CHOOSE_SECTION,

  CHOOSE_BOOK,

  CHOOSE_CHAPTER,

  CHOOSE_VERSE

}
