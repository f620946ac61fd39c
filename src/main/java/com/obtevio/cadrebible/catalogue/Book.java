/*
 * Holds the catalogue metadata for one entry: title, ids, kind, group, source, licence and sort
 * data, all set through plain setters. The constructor is protected, so instances come from the
 * static factories here or from subclasses and classes in this package. getParallelBook lazily
 * builds one shared entry and returns it on every call. forReadingPlan builds a new entry on each
 * call, deriving the short title from the plan name.
 */
package com.obtevio.cadrebible.catalogue;

public class Book
{
	private String title;
	private String subtitle;
	private String shortTitle;
	private String id;
	private String file;
	private String kind;
	private String group;
	private boolean remote;
	private String source;
	private String description;
	private String version;
	private int sortOrder;
	private long lastUpdated;
	private String license;
	private String copyright;

	private String path;
	
	/**
	 * Stays null until the first getParallelBook call and is reused from then on.
	 */
	private static Book cachedParallelBook = null;
	
	protected Book ()
	{
	}
	
	/**
	 * The same object is returned after the first call, so a setter called on the result changes
	 * the entry seen by every later caller.
	 */
	public static Book getParallelBook ()
	{
		if (cachedParallelBook == null)
		{
			cachedParallelBook = new Book ();
			cachedParallelBook.setGroup ("Parallel Book");
			cachedParallelBook.setKind ("ParallelBook");
			cachedParallelBook.setId ("_parallel_");
			cachedParallelBook.setShortTitle ("Parallel");
		}
		return cachedParallelBook;
	}
	
	/**
	 * The name becomes the id unchanged, and only the short title drops the "rp_" prefix:
	 * "rp_Daily" gives id "rp_Daily" and short title "Daily", while "Daily" stays "Daily". A null
	 * name throws at startsWith.
	 */
	public static Book forReadingPlan (String name)
	{
		Book book = new Book ();
		book.setGroup ("Reading Plan");
		book.setKind ("Reading Plan");
		book.setId (name);
		if (name.startsWith ("rp_"))
		{
			book.setShortTitle (name.substring (3));
		}
		else
		{
			book.setShortTitle (name);
		}
		// Empty strings rather than null; BookViewPopulator treats kind "Reading Plan" with an
		// empty description as a plan whose description and start button come from the plan
		// module.
		book.setTitle ("");
		book.setDescription ("");
		book.setSubtitle ("");
		
		return book;
	}
	
	public void setSortOrder (int i)
	{
		sortOrder = i;
	}

	public void setLastUpdated (long l)
	{
		lastUpdated = l;
	}

	public void setRemote (boolean b)
	{
		remote = b;
	}
	public String getTitle ()
	{
		return title;
	}
	public void setTitle (String title)
	{
		this.title = title;
	}
	public String getShortTitle ()
	{
		return shortTitle;
	}
	public void setShortTitle (String shortTitle)
	{
		this.shortTitle = shortTitle;
	}
	public String getId ()
	{
		return id;
	}
	public void setId (String id)
	{
		this.id = id;
	}
	public String getKind ()
	{
		return kind;
	}

	public void setFile (String file)
	{
		this.file = file;
	}

	public String getGroup ()
	{
		return group;
	}
	
	public void setKind (String kind)
	{
		this.kind = kind;
	}

	public String getSubtitle ()
	{
		return subtitle;
	}

	public void setGroup (String group)
	{
		this.group = group;
	}

	public void setSource (String s)
	{
		source = s;
	}
	
	public boolean isRemote ()
	{
		return remote;
	}

	public String getDescription ()
	{
		return description;
	}

	public void setVersion (String v)
	{
		version = v;
	}
	
	public int getSortOrder ()
	{
		return sortOrder;
	}

	public void setPath (String p)
	{
		path = p;
	}

	public void setSubtitle (String subtitle)
	{
		this.subtitle = subtitle;
	}

	public void setDescription (String description)
	{
		this.description = description;
	}

	public void setCopyright (String copyright)
	{
		this.copyright = copyright;
	}

	public void setLicense (String licence)
	{
		this.license = licence;
	}
}
