#!/usr/bin/env python3
"""Builds the sample books, deterministically, with the standard library only.

src/main/assets/: CadreBibleCatalogue.xml, kjv.zip, mhcc.zip, Chronology.zip, PersonalData.zip
(installed by AssetInstallTask on first run). stubs/server/: the same catalogue and books/<id>.zip
for the local server stand-in (every free book, one of each kind). All verse and entry text is
short made-up sample text. Run from anywhere: python3 tools/make_samples.py
"""
import calendar, math, os, shutil, sqlite3, struct, tempfile, wave, zipfile, zlib
from xml.sax.saxutils import escape

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
SERVER = os.path.join(ROOT, 'stubs', 'server')
BOOKS = os.path.join(SERVER, 'books')
TMP = tempfile.mkdtemp()

# Tables every book file carries (notes/books.md 4.3); Audio is added for children's books.
BOOK_SCHEMA = """
CREATE TABLE Content (ID INTEGER PRIMARY KEY, Division INT, Book INT, Chapter INT, Verse INT, VerseName TEXT, VerseText TEXT);
CREATE TABLE BookNames (Division INT, Book INT, Name TEXT, ShortName TEXT);
CREATE TABLE DivisionNames (Division INT, Name TEXT, BibleTestament INT);
CREATE TABLE SectionNames (Name TEXT);
CREATE TABLE SectionBooks (Section INT, Division INT, Book INT);
CREATE TABLE Definition (Property TEXT, Value TEXT);
CREATE TABLE Mapping (Division INT, Book INT, Chapter INT, Verse INT, BaseDivision INT, BaseBook INT, BaseChapter INT, BaseVerse INT);
CREATE TABLE Concordance (Division INT, Book INT, Chapter INT, Verse INT, Word INT, Label TEXT);
CREATE TABLE Footnote (Division INT, Book INT, Chapter INT, Verse INT, Word INT, Label TEXT, Footnote TEXT);
CREATE TABLE CrossReference (Division INT, Book INT, Chapter INT, Verse INT, Word INT, Label TEXT, CrossRefDb TEXT, CrossRefDivision INT, CrossRefBook INT, CrossRefChapter INT, CrossRefVerse INT, CrossRefEndVerse INT);
CREATE TABLE Dictionary (Division INT, Label TEXT, Definition TEXT);
CREATE TABLE StudyNote (ID INT, StartDivision INT, StartBook INT, StartChapter INT, StartVerse INT, EndDivision INT, EndBook INT, EndChapter INT, EndVerse INT, Note TEXT);
"""
AUDIO_SCHEMA = "CREATE TABLE Audio (Division INT, Book INT, Chapter INT, Verse INT, AudioFile TEXT, StartIndex INT, EndIndex INT);"

# PersonalDataStore at SchemaVersion 11, the newest its upgradeSchema knows, so no step runs.
PERSONAL_SCHEMA = """
CREATE TABLE Definition (Property TEXT, Value);
CREATE TABLE Bookmark (ID INTEGER PRIMARY KEY, Date TEXT, AllTranslations INTEGER, UUID TEXT);
CREATE TABLE MarginNote (ID INTEGER PRIMARY KEY, Date TEXT, Title TEXT, Body TEXT, Draft INTEGER, UUID TEXT, DraftUUID TEXT, AllTranslations INTEGER NOT NULL DEFAULT 0);
CREATE TABLE Highlight (ID INTEGER PRIMARY KEY, Word INTEGER, Colour INTEGER, UUID TEXT);
CREATE TABLE Underline (ID INTEGER PRIMARY KEY, Word INTEGER, Colour INTEGER, UUID TEXT);
CREATE TABLE Category (ID INTEGER PRIMARY KEY, Name TEXT, UUID TEXT, Colour INTEGER DEFAULT 0);
CREATE TABLE Tag (ID INTEGER PRIMARY KEY, Name TEXT, UUID TEXT);
CREATE TABLE ReferenceAttachment (ID INTEGER PRIMARY KEY, BookType TEXT, BookName TEXT, Division INTEGER, Book INTEGER, Chapter INTEGER, Verse INTEGER, Type TEXT, TypeId INTEGER, TypeUUID TEXT, UUID TEXT, Reading INTEGER DEFAULT 1);
CREATE TABLE TagAttachment (ID INTEGER PRIMARY KEY, Type TEXT, TypeId INTEGER, UUID TEXT NOT NULL DEFAULT '', TypeUUID TEXT NOT NULL DEFAULT '', TagUUID TEXT);
CREATE TABLE CategoryAttachment (ID INTEGER PRIMARY KEY, Type TEXT, TypeId INTEGER, UUID TEXT NOT NULL DEFAULT '', TypeUUID TEXT NOT NULL DEFAULT '', CategoryUUID TEXT);
CREATE TABLE EvernoteItem (ItemUuid VARCHAR(80), ItemType VARCHAR(10), EvernoteGuid VARCHAR(80), Dirty INTEGER);
CREATE UNIQUE INDEX ix_Bookmark_UUID ON Bookmark (UUID);
CREATE UNIQUE INDEX ix_Category_UUID ON Category (UUID);
CREATE UNIQUE INDEX ix_Tag_UUID ON Tag (UUID);
CREATE UNIQUE INDEX ix_Highlight_UUID ON Highlight (UUID);
CREATE UNIQUE INDEX ix_Underline_UUID ON Underline (UUID);
INSERT INTO Definition (Property, Value) VALUES ('SchemaVersion', '11');
"""

CHRONOLOGY_SCHEMA = """
CREATE TABLE ChronologyName (ID INTEGER PRIMARY KEY, Name TEXT);
CREATE TABLE Chronology (ID INTEGER PRIMARY KEY, ChronologyId INT, StartDivision INT, StartBook INT, StartChapter INT, StartVerse INT, EndDivision INT, EndBook INT, EndChapter INT, EndVerse INT);
"""

# The sample Bible: (Division, Book, Name, ShortName) -> chapters -> verses. Made-up sentences;
# markup: #heading#, |words of Christ|, {italics}.
BIBLE = [
    ((1, 1, 'Genesis', 'Gen'), [
        ['#The Valley# At first the valley was quiet and the river ran clear.',
         'The morning light came over the hills and {warmed} the stones.',
         'Birds gathered in the tall trees beside the water.',
         'A shepherd counted his sheep and found that none were missing.',
         'Evening came, and the lamps were lit in every house.'],
        ['#The Garden# A gardener planted seeds in long straight rows.',
         'Rain fell gently, and the seeds began to grow.',
         'The gardener carried water from the well {each morning}.',
         'By the end of summer the rows were green and full.'],
        ['#The Journey# A family packed bread and salt for a long road.',
         'They walked beside the river until the sun was low.',
         'At night they rested under an old oak tree.',
         'In the morning they saw the town on the far hill.']]),
    ((1, 2, 'Exodus', 'Exod'), [
        ['#The Town# The town had four gates and a market in the middle.',
         'Traders came from the coast with cloth and {fresh} fish.',
         'Children ran between the stalls and laughed with their friends.',
         'The bell in the tower rang at noon.'],
        ['A builder mended the north wall with new stone.',
         'His helpers mixed the mortar and carried the water.',
         'When the work was done they shared a meal together.']]),
    ((2, 1, 'Matthew', 'Matt'), [
        ['#The Teacher# A teacher sat by the lake and the people gathered near.',
         'He said, |Look at the boats on the water and the nets they carry.|',
         '|Each net is mended by patient hands before the morning.|',
         'The people listened {quietly} until the sun went down.'],
        ['#The Lamp# In the evening a lamp was placed on the table.',
         '|Mend the net today,| he said, |and it will hold tomorrow.|',
         'The light filled the room and reached the door.',
         'Then they went home by the lake road.'],
        ['A fisherman brought his catch to the shore at dawn.',
         'He shared the bread and fish with everyone who was hungry.',
         'No one left the shore without a meal.']]),
    ((2, 2, 'Mark', 'Mark'), [
        ['#The Road# Two friends walked the road from the village to the town.',
         'They spoke about the harvest and the coming rain.',
         'At the crossroads they parted and said good night.'],
        ['A traveller asked the way to the well.',
         'A child pointed to the path between the olive trees.',
         'The traveller gave thanks and went on his way.']])]
BIBLE_DIVS = [(1, 'Old Testament', 1), (2, 'New Testament', 1)]
BIBLE_SECTIONS = [('Law', [(1, 1), (1, 2)]), ('Gospels', [(2, 1), (2, 2)])]
BIBLE_BOOKS = [b for b, _ in BIBLE]
VERSES = [(d, b, c + 1, v + 1, t) for (d, b, _, _), chs in BIBLE for c, vs in enumerate(chs) for v, t in enumerate(vs)]
SHORT = {(d, b): s for d, b, _, s in BIBLE_BOOKS}

# Strong's numbers: (Division, Book, Chapter, Verse, Word, Label); Word counts words after the heading.
STRONGS = {'H216': 'light; the brightness of day', 'H4325': 'water; compare H5104',
           'H5104': 'river; a stream of water', 'G1350': 'net; a mesh for fishing',
           'G4143': 'boat; a small vessel', 'G5457': 'light; compare G4143'}
CONCORDANCE = [(1, 1, 1, 1, 9, 'H5104'), (1, 1, 1, 2, 3, 'H216'), (1, 1, 1, 3, 9, 'H4325'),
               (1, 1, 3, 2, 5, 'H5104'), (2, 1, 1, 2, 6, 'G4143'), (2, 1, 1, 3, 2, 'G1350'),
               (2, 1, 2, 2, 3, 'G1350'), (2, 1, 2, 3, 2, 'G5457')]
FOOTNOTES = [(1, 1, 1, 1, 11, 'a', 'Or, bright.'),
             (2, 1, 1, 2, 6, 'b', 'Compare [link:kjv,1,1,3,2,Gen 3:2].')]
CROSSREFS = [(1, 1, 1, 1, 9, '1', '', 1, 1, 3, 2, 2), (1, 1, 1, 1, 9, '1', '', 2, 1, 1, 1, 1),
             (2, 1, 2, 3, 2, '2', '', 1, 1, 1, 2, 2)]
# Summary rows of the Bible: chapter 0 verse 0 sums up a book, verse 0 of a chapter that chapter.
SUMMARIES = [(2, 2, 0, 0, 'Two friends part at a crossroads and a traveller finds his way.'),
             (2, 2, 2, 0, 'A child shows a traveller the path between the olive trees.')]
STUDYNOTES = [(1, 1, 1, 1, 1, 1, 1, 1, 2, 'A sample study note on the valley. See [link:kjv,1,1,2,1,Gen 2:1].')]


def link(d, b, c, v):
    return '[link:kjv,%d,%d,%d,%d,%s %d:%d]' % (d, b, c, v, SHORT[(d, b)], c, v)


def build(path, script, rows=()):
    """Creates a fresh SQLite file from a schema script and (table, rows) pairs."""
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript(script)
    for table, data in rows:
        data = list(data)
        if data:
            db.executemany('INSERT INTO %s VALUES (%s)' % (table, ','.join('?' * len(data[0]))), data)
    db.commit()
    db.execute('VACUUM')
    db.close()
    return path


def book(bid, title, divs, books, sections, content, defs=(), rows=(), script=BOOK_SCHEMA):
    """A book file: content rows are (Division, Book, Chapter, Verse, VerseText[, VerseName]), IDs in
    reading order; VerseName defaults to the verse number."""
    sec_rows = [(i + 1, d, b) for i, (_, bs) in enumerate(sections) for d, b in bs]
    definition = [('Title', title), ('IsHebrew', '0'), ('IsGreek', '0'), ('Revision', '1')] + list(defs)
    return build(os.path.join(TMP, bid + '.cdb'), script, [
        ('Content', [(i + 1,) + x[:4] + (x[5] if len(x) > 5 else str(x[3]), x[4]) for i, x in enumerate(content)]),
        ('BookNames', books), ('DivisionNames', divs), ('SectionNames', [(n,) for n, _ in sections]),
        ('SectionBooks', sec_rows), ('Definition', definition)] + list(rows))


def zip_to(dest, files):
    """Writes a zip with fixed dates; files is [(arcname, bytes or None for a folder)]."""
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with zipfile.ZipFile(dest, 'w', zipfile.ZIP_DEFLATED) as z:
        for arc, data in files:
            info = zipfile.ZipInfo(arc, (1980, 1, 1, 0, 0, 0))
            info.external_attr = (0o40755 << 16 | 0x10) if data is None else (0o644 << 16)
            info.compress_type = zipfile.ZIP_STORED if data is None else zipfile.ZIP_DEFLATED
            z.writestr(info, b'' if data is None else data)


def read(path):
    with open(path, 'rb') as f:
        return f.read()


def tone():
    """0.5 s of a 440 Hz tone, 8 kHz mono 8-bit WAV."""
    path = os.path.join(TMP, 'tone.wav')
    with wave.open(path, 'wb') as w:
        w.setnchannels(1), w.setsampwidth(1), w.setframerate(8000)
        w.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * 440 * i / 8000)) for i in range(4000)))
    return read(path)


def png():
    """A 16x16 green square."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + b'\x30\xa0\x40' * 16 for _ in range(16))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 16, 16, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def bible_like(bid, title, text, rows=(), defs=(), extra=()):
    """A book laid out on the sample Bible's passages (Bible, commentary, cross reference); extra
    content rows take their places in reading order."""
    return book(bid, title, BIBLE_DIVS, BIBLE_BOOKS, BIBLE_SECTIONS,
                sorted([(d, b, c, v, text(d, b, c, v, t)) for d, b, c, v, t in VERSES] + list(extra)), defs, rows)


def commentary(d, b, c, v, t):
    if (d, b, c) == (2, 2, 2):
        return '!!!' if v == 1 else '___'
    last = max(x[3] for x in VERSES if x[:3] == (d, b, c))
    if v == 1:
        return '<%s %d:1-2> This sample note sums up the opening of the chapter in plain words.' % (SHORT[(d, b)], c)
    if v == 3:
        nxt = [x for x in VERSES if x[:3] > (d, b, c)]
        see = (' See ' + link(*nxt[0][:4]) + '.') if nxt else ''
        return '<%s %d:3-%d> The rest of the chapter continues the same scene.%s' % (SHORT[(d, b)], c, last, see)
    return '___'


def crossref(d, b, c, v, t):
    i = [x[:4] for x in VERSES].index((d, b, c, v))
    return '; '.join(link(*VERSES[(i + k) % len(VERSES)][:4]) for k in (7, 13))


def devotional():
    pool = ['Notice the light at the window and be glad of it.',
            'A kind word can carry a long way.',
            'Take a short walk and listen to the birds.',
            'Write down one thing you are thankful for.',
            'Let the day settle and rest a while.',
            'Share a meal and a story with someone nearby.',
            'Tidy one small corner and enjoy the order it brings.']
    content, n = [], 0
    for m in range(1, 13):
        for day in range(1, calendar.monthrange(2024, m)[1] + 1):
            for r, name in enumerate(('Morning', 'Noon', 'Evening')):
                text = '%%%s, %s %d%% %s' % (name, calendar.month_name[m], day, pool[n % len(pool)])
                content.append((1, m, day * 3 - 2 + r, 1, text))
                n += 1
    months = [(1, m, calendar.month_name[m], calendar.month_abbr[m]) for m in range(1, 13)]
    return book('dev1', 'Sample Daily Readings', [(1, 'Daily Readings', 0)], months,
                [('Year', [(1, m) for m in range(1, 13)])], content,
                [('DevotionalStartDate', '0000/01/01'), ('DevotionalEndDate', '0000/12/31'),
                 ('DevotionalPeriod', '1'), ('DevotionalReadings', 'Morning,Noon,Evening')])


def lexicon(bid, title, prefix, div):
    """Strong's lexicon: entries at Division 1, Book 1, Chapter 1 (a fresh DictionaryReference's
    passage), Verse = the number; Dictionary rows keyed by the concordance division."""
    keys = sorted((k for k in STRONGS if k[0] == prefix), key=lambda k: int(k[1:]))
    return book(bid, title, [(1, 'Entries', 0)], [(1, 1, 'Entries', 'Entries')], [('Entries', [(1, 1)])],
                [(1, 1, 1, int(k[1:]), '{%s} %s (sample entry).' % (k, STRONGS[k]), k) for k in keys],
                [('IsDictionary', '1')],
                [('Dictionary', [(div, k[1:], STRONGS[k]) for k in keys])])


def dictionary():
    words = [('Boat', 'a small vessel used on the lake. See %s.' % link(2, 1, 1, 2)),
             ('Garden', 'ground planted with seeds in rows. See %s.' % link(1, 1, 2, 1)),
             ('Lamp', 'a small light set on a table or stand.'),
             ('Net', 'a mesh of cord used for fishing.'),
             ('River', 'a stream of fresh water. See %s.' % link(1, 1, 1, 1)),
             ('Well', 'a deep hole from which water is drawn.')]
    return book('dict1', 'Sample Dictionary', [(1, 'Dictionary', 0)], [(1, 1, 'A-Z', 'A-Z')], [('A-Z', [(1, 1)])],
                [(1, 1, 1, i + 1, '{%s} %s' % w, w[0]) for i, w in enumerate(words)], [('IsDictionary', '1')])


def other():
    text = {(1, 1): ['#Villages# Most villages stood near a well or a stream.',
                     'Houses were built of stone with flat roofs.',
                     'A market was held on {the first day} of each week.'],
            (1, 2): ['#Customs# Guests were offered water and bread at the door.',
                     'Work stopped at noon when the sun was high.',
                     'Stories were told in the evening by the fire.']}
    return book('oth1', 'Sample Handbook', [(1, 'Handbook', 0)],
                [(1, 1, 'Places', 'Places'), (1, 2, 'Customs', 'Customs')],
                [('Handbook', [(1, 1), (1, 2)])],
                [(d, b, 1, v + 1, t) for (d, b), vs in sorted(text.items()) for v, t in enumerate(vs)],
                rows=[('Footnote', [(1, 1, 1, 2, 7, 'a', 'Flat roofs were used for drying fruit.')])])


def children():
    stories = {(1, 1): ['%The Little Boat% A little boat rocked by the shore.',
                        'The wind came and carried it across the lake.',
                        'On the other side a child waved hello.'],
               (1, 2): ['%The Tall Tree% [img:tree.png] A tall tree grew on the hill.',
                        'Birds built their nests in its branches.',
                        'In summer its shade kept the sheep cool.']}
    content = [(d, b, 1, v + 1, t) for (d, b), vs in sorted(stories.items()) for v, t in enumerate(vs)]
    audio = [(d, b, c, v, 'tone.wav', (v - 1) * 160, min(v * 160, 500)) for d, b, c, v, _ in content]
    return book('kids1', 'Sample Stories', [(1, 'Stories', 0)],
                [(1, 1, 'The Little Boat', 'Boat'), (1, 2, 'The Tall Tree', 'Tree')],
                [('Stories', [(1, 1), (1, 2)])], content, [('Audio', '1')], [('Audio', audio)],
                BOOK_SCHEMA + AUDIO_SCHEMA)


def chronology():
    counts = {}
    for d, b, c, v, _ in VERSES:
        counts[(d, b, c)] = v
    orders = {'Sample Order': [(1, 1, 1), (1, 1, 2), (2, 1, 1), (1, 1, 3), (1, 2, 1), (2, 2, 1),
                               (1, 2, 2), (2, 1, 2), (2, 1, 3), (2, 2, 2)],
              'Book Order': sorted(counts)}
    names, steps = [], []
    for i, (name, chs) in enumerate(sorted(orders.items())):
        names.append((i + 1, name))
        for d, b, c in chs:
            steps.append((len(steps) + 1, i + 1, d, b, c, 1, d, b, c, counts[(d, b, c)]))
    return build(os.path.join(TMP, 'Chronology.cdb'), CHRONOLOGY_SCHEMA,
                 [('ChronologyName', names), ('Chronology', steps)])


# Catalogue entries: id, kind, short title, title; 'prem' is premium (no zip; the server refuses it).
CATALOGUE = [('kjv', 'Bible', 'KJV', 'Sample Bible'), ('mhcc', 'Commentary', 'MHCC', 'Sample Commentary'),
             ('dev1', 'Devotional', 'DEV', 'Sample Daily Readings'), ('dict1', 'Dictionary', 'DICT', 'Sample Dictionary'),
             ('bdb', 'Dictionary', 'BDB', 'Sample Hebrew Lexicon'), ('tgd', 'Dictionary', 'TGD', 'Sample Greek Lexicon'),
             ('tsk1', 'Cross Reference', 'XREF', 'Sample Cross References'), ('oth1', 'Other', 'HAND', 'Sample Handbook'),
             ('kids1', 'Children', 'KIDS', 'Sample Stories'), ('prem', 'Bible', 'PREM', 'Premium Sample Bible')]


def catalogue(sizes):
    """One line: BookCatalogue's pull parser fails on whitespace between tags."""
    out = ['<catalogue sections="Bible,Commentary,Dictionary,Cross Reference,Devotional,Reading Plan,Other,Children" unavailable="">']
    for bid, kind, short, title in CATALOGUE:
        premium = '1' if bid == 'prem' else '0'
        tags = [('file', bid), ('language', 'English'), ('type', kind), ('subtype', ''), ('typename', kind),
                ('shortname', short), ('name', title), ('trademarkname', title), ('size', str(sizes.get(bid, 0))),
                ('publisher', 'Sample data'), ('copyright', 'Made-up sample text'), ('premium', premium),
                ('description', 'A small made-up %s for trying the app.' % kind.lower()),
                ('bundlename', 'Sample data, free to copy'), ('deprecationnote', ''), ('revision', '1')]
        out.append('<book>' + ''.join('<%s>%s</%s>' % (t, escape(v), t) for t, v in tags) + '</book>')
    return ''.join(out) + '</catalogue>'


def main():
    books = {
        'kjv': bible_like('kjv', 'Sample Bible', lambda d, b, c, v, t: t, [
            ('Concordance', CONCORDANCE), ('Footnote', FOOTNOTES), ('CrossReference', CROSSREFS),
            ('StudyNote', STUDYNOTES),
            ('Dictionary', [(1 if k[0] == 'H' else 2, k[1:], v) for k, v in sorted(STRONGS.items())])],
            extra=SUMMARIES),
        'mhcc': bible_like('mhcc', 'Sample Commentary', commentary),
        'tsk1': bible_like('tsk1', 'Sample Cross References', crossref),
        'dev1': devotional(), 'dict1': dictionary(), 'oth1': other(), 'kids1': children(),
        'bdb': lexicon('bdb', 'Sample Hebrew Lexicon', 'H', 1),
        'tgd': lexicon('tgd', 'Sample Greek Lexicon', 'G', 2)}
    media = {'kids1': [('kids1/', None), ('kids1/tone.wav', tone()), ('kids1/.tree.png', png())]}
    sizes = {}
    for bid, path in sorted(books.items()):
        dest = os.path.join(BOOKS, bid + '.zip')
        zip_to(dest, [(bid + '.cdb', read(path))] + media.get(bid, []))
        sizes[bid] = os.path.getsize(dest)
        if bid in ('kjv', 'mhcc'):
            zip_to(os.path.join(ASSETS, bid + '.zip'), [(bid + '.cdb', read(path))])
    zip_to(os.path.join(ASSETS, 'Chronology.zip'), [('Chronology.cdb', read(chronology()))])
    personal = build(os.path.join(TMP, 'PersonalData.cdb'), PERSONAL_SCHEMA)
    zip_to(os.path.join(ASSETS, 'PersonalData.zip'), [('PersonalData.cdb', read(personal))])
    xml = catalogue(sizes)
    for folder in (ASSETS, SERVER):
        with open(os.path.join(folder, 'CadreBibleCatalogue.xml'), 'w', encoding='utf-8') as f:
            f.write(xml)
    shutil.rmtree(TMP)
    print('wrote', ASSETS, 'and', SERVER)


if __name__ == '__main__':
    main()
