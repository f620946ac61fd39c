/*
 * Orders the picker's "section:book:name" keys by book name when alphabetical is set, or by
 * section and then book number otherwise.
 */
package com.obtevio.cadrebible.api.sqlite;

import java.util.Comparator;

class ReferenceComparator implements Comparator {
  final ReferencePicker p;

  ReferenceComparator(ReferencePicker referencePicker) {
    this.p = referencePicker;
  }

  // parts[0] = DIVISION
  // parts[1] = BOOK
  // parts[2] = BOOK_NAME
  public int compareReferences(final String lhs, final String rhs) {
    final String[] parts = lhs.split("[:]");
    final String[] partsb = rhs.split("[:]");
    if (p.alphabetical) {
      String a = parts[2];
      String b = partsb[2];
      // A name starting with a digit is compared without its first character, unless the other
      // name contains that remainder. For example, "1 Abc" against "Abd" compares "Abc" with
      // "Abd", while "1 Abc" against "Abc" keeps "1 Abc", which sorts first because digits come
      // before letters.
      if (Character.isDigit(a.charAt(0)) && !Character.isDigit(partsb[2].charAt(0))) {
        a = a.substring(1).trim();
        if (partsb[2].indexOf(a) >= 0) {
          a = parts[2];
        }
      }
      if (Character.isDigit(b.charAt(0)) && !Character.isDigit(parts[2].charAt(0))) {
        b = b.substring(1).trim();
        if (parts[2].indexOf(b) >= 0) {
          b = partsb[2];
        }
      }
      // TreeMap treats keys that compare equal as one key, so two entries with the same compared
      // name leave only one.
      return a.compareTo(b);
    }
    else {
      final int divisionA = Integer.parseInt(parts[0]);
      final int divisionB = Integer.parseInt(partsb[0]);
      if (divisionA == divisionB) {
        final int bookA = Integer.parseInt(parts[1]);
        final int bookB = Integer.parseInt(partsb[1]);
        return bookA - bookB;
      }
      else {
        return divisionA - divisionB;
      }
    }
  }

  @Override
  public int compare(final Object lhs, final Object rhs) {
    return compareReferences((String) lhs, (String) rhs);
  }

}
