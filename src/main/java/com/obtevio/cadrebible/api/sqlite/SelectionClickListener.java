/*
 * Handles a grid cell click by reading the cell's int[] tag and moving the picker one step:
 * section to book, book to chapter, chapter to verse, or finishing the choice and returning to
 * books. Every path ends in refresh, which rebuilds entries for a newly chosen section.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class SelectionClickListener implements View.OnClickListener {
  final ReferencePicker p;

  SelectionClickListener(ReferencePicker referencePicker) {
    this.p = referencePicker;
  }

  @Override
  public void onClick(final View view) {
    final int[] tag = (int[]) view.getTag();
    switch (p.mode) {
      case CHOOSE_SECTION: {
        p.selectedSection = tag[0];
        final GridView grid = (GridView) p.view.findViewById(R.id.referenceGrid);
        grid.setNumColumns(p.fullNames ? 1 : (p.largeButtons ? 4 : 5));
        grid.removeAllViewsInLayout();
        p.mode = ReferenceMode.CHOOSE_BOOK;
        break;
      }
      case CHOOSE_BOOK: {
        // Book tags are read as { division, book }.
        p.current.setDivision(tag[0]);
        p.current.setBook(tag[1]);
        p.mode = ReferenceMode.CHOOSE_CHAPTER;
        break;
      }
      case CHOOSE_CHAPTER: {
        p.current.setChapter(tag[0]);
        // Quick pick finishes at the chapter: verse 1 is set and the listener is told at once.
        if (p.quickPick) {
          p.current.setVerse(1);
          if (p.listener != null) {
            // The listener receives the picker's own current object, which later clicks keep
            // changing.
            p.listener.onPassageSelected(p.current, p.style);
          }
          p.mode = ReferenceMode.CHOOSE_BOOK;
          break;
        }
        else {
          p.mode = ReferenceMode.CHOOSE_VERSE;
          break;
        }
      }
      // Reached in verse mode, where the verse completes the choice.
      default: {
        p.current.setVerse(tag[0]);
        p.mode = ReferenceMode.CHOOSE_BOOK;
        if (p.listener != null) {
          p.listener.onPassageSelected(p.current, p.style);
        }
        break;
      }
    }
    p.refresh();
  }
}
