/*
 * Holds shared fixture data for document tests. It has field-name constants, row IDs, and names,
 * phone lists and addresses that are combined into engineer documents, plus sets of date, time and
 * timestamp values. Static fields are initialized in order, and later arrays index into earlier
 * ones: ADDRESSES uses PHONE_LISTS, and ENGINEERS uses NAMES and ADDRESSES. Those arrays must
 * therefore stay declared after the arrays they read.
 */
package com.galvitor.db.tests.utils;

import static com.galvitor.db.impl.MapRDBImpl.newDocument;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.types.ODate;
import org.ojai.types.OTime;

public interface Datasets {
  public static final String ADDRESS = "address";
  public static final String AGE = "age";
  public static final String NAME = "name";
  public static final String STREET = "street";
  public static final String PHONES = "phones";
  public static final String COUNTRY = "country";
  public static final String STATE = "state";
  public static final String CITY = "city";
  public static final String PIN = "pin";
  public static final String PHONE_NUMBER = "number";
  public static final String AREA_CODE = "area";
  public static final String NAME_SECOND = "second";
  public static final String NAME_FIRST = "first";


  /**
   * Ten row IDs: five with a dev prefix and five with a test prefix, each numbered 0 to 4 within
   * its group and followed by a fixed suffix.
   */
  public static final String[] IDS = new String[] {
      "dev0_To^WYEFEW^&#",
      "dev1_^RFUVWYEWEFW",
      "dev2_LKGH&E##GOLH",
      "dev3_DYG^#^R#EGWE",
      "dev4_2fWYUT#EDY^#",
      "test0_G#OEGOWDG^221",
      "test1_^&(RDSUY^V3",
      "test2_80shsdUIHGB",
      "test3_sd879Y&@@()))",
      "test4_h284#&yg362",
  };
  /**
   * Java cannot create a generic array, so a raw Map array is used and the unchecked warning is
   * suppressed. Each of the nine entries has exactly the first and second keys, one per ENGINEERS
   * document.
   */
  @SuppressWarnings("unchecked")
  public static final Map<String, String>[] NAMES = new Map[] {
      ImmutableMap.of(NAME_FIRST, "Jordan", NAME_SECOND, "Mercer"),
      ImmutableMap.of(NAME_FIRST, "Michael", NAME_SECOND, "Corleone"),
      ImmutableMap.of(NAME_FIRST, "Bilbo", NAME_SECOND, "Baggins"),
      ImmutableMap.of(NAME_FIRST, "Lord", NAME_SECOND, "Voldemort"),
      ImmutableMap.of(NAME_FIRST, "Marilyn", NAME_SECOND, "Monroe"),
      ImmutableMap.of(NAME_FIRST, "Brad", NAME_SECOND, "Pitt"),
      ImmutableMap.of(NAME_FIRST, "Nadia", NAME_SECOND, "Comaneci"),
      ImmutableMap.of(NAME_FIRST, "Phoolan", NAME_SECOND, "Devi"),
      ImmutableMap.of(NAME_FIRST, "Kali", NAME_SECOND, "Das"),
  };

  /**
   * Element types vary between and within the lists: strings, long and int numbers, and nested
   * maps whose number field is a string, an int or a long.
   */
  @SuppressWarnings("unchecked")
  public static final List<?>[] PHONE_LISTS = new List[] {
      ImmutableList.of("202-456-1111", 5556667777L, ImmutableMap.of(AREA_CODE, 408, PHONE_NUMBER, "7123456")),
      ImmutableList.of("345-262-3522", 6547293456L),
      ImmutableList.of(1234567890, ImmutableMap.of(AREA_CODE, 555, PHONE_NUMBER, 9574123)),
      ImmutableList.of(ImmutableMap.of(AREA_CODE, 478, PHONE_NUMBER, 9823456L)),
  };

  /**
   * The first four addresses take PHONE_LISTS 0 to 3 in order. The fifth stores phones as a single
   * long rather than a list, so the phones field is not always an array.
   */
  @SuppressWarnings("unchecked")
  public static final Map<String, ?>[] ADDRESSES = new Map[] {
      ImmutableMap.of(STREET, "1600 Pennsylvania Avenue", CITY, "Washington", STATE, "DC", COUNTRY, "US", PHONES, PHONE_LISTS[0]),
      ImmutableMap.of(STREET, "350 Fifth Avenue", CITY, "New York", STATE, "NY", COUNTRY, "US", PHONES, PHONE_LISTS[1]),
      ImmutableMap.of(STREET, "221 B Baker St", CITY, "London", STATE, "NY", COUNTRY, "UK", PHONES, PHONE_LISTS[2]),
      ImmutableMap.of(STREET, "4059 Mt Lee Dr.", CITY, "Hollywood", STATE, "CA", COUNTRY, "US", PHONES, PHONE_LISTS[3]),
      ImmutableMap.of(STREET, "7 Teen Murti Marg Area", CITY, "New Delhi", STATE, "Delhi", COUNTRY, "IN", PHONES, 9887652451L),
  };

  /**
   * AGE is stored as int, float, long or double depending on the entry, and score and image are
   * set only on some documents. The first image is an empty byte array. Five of the nine documents
   * share ADDRESSES[1].
   */
  public static final Document[] ENGINEERS = new Document[] {
      newDocument().set(NAME, NAMES[0]).set(AGE, 105).set(ADDRESS, ADDRESSES[0]).set("score", 833).set("image", new byte[0]),
      newDocument().set(NAME, NAMES[1]).set(AGE, 23).set(ADDRESS, ADDRESSES[1]),
      newDocument().set(NAME, NAMES[2]).set(AGE, 17.5f).set(ADDRESS, ADDRESSES[1]).set("image", "imageData".getBytes()),
      newDocument().set(NAME, NAMES[3]).set(AGE, 71l).set(ADDRESS, ADDRESSES[1]).set("image", "biggerImageData".getBytes()),
      newDocument().set(NAME, NAMES[4]).set(AGE, 54.7d).set(ADDRESS, ADDRESSES[1]),
      newDocument().set(NAME, NAMES[5]).set(AGE, 25.56).set(ADDRESS, ADDRESSES[2]).set("score", 839),
      newDocument().set(NAME, NAMES[6]).set(AGE, 91).set(ADDRESS, ADDRESSES[1]),
      newDocument().set(NAME, NAMES[7]).set(AGE, 35.20).set(ADDRESS, ADDRESSES[4]),
      newDocument().set(NAME, NAMES[8]).set(AGE, 21.5).set(ADDRESS, ADDRESSES[3]),
  };

  public static final String [] SIMPLE_KEYS = {"key0", "key1", "key2", "key3", "key4"};

  /**
   * Holds a single document whose field e is set through setArray from four bytes rather than
   * stored as a binary value.
   */
  public static final Document[] SIMPLE_RECORDS = new Document[] {
      newDocument().set("a", 1).set("b", false).set("c", 1.0).set("d", 42).setArray("e", new byte[] {'y', 'o', 'l', 'o'})
  };

  public static final String[] DATE_STRINGS = {"2012-10-12", "2014-01-05", "2014-02-10", "2014-02-12", "2015-12-12"};
  public static final OTime[] TIMES = { OTime.parse("09:30"), OTime.parse("10:20"), OTime.parse("11:00"),
        OTime.parse("12:30"), OTime.parse("15:30") };
  /**
   * Mixed formats: three full timestamps with a Z suffix, then one date-only and one time-only
   * string.
   */
  public static final String[] DATE_TIME_TS = {"2005-05-05T14:00:00Z", "2006-06-06T15:00:00Z", "2008-05-05T11:00:00Z", "2012-05-05", "11:45:00"};

  /**
   * These five dates are not in sorted order.
   */
  public static final ODate[] DATESINTZ =  {
        ODate.parse("2016-01-01"), ODate.parse("2016-01-02"), ODate.parse("2015-12-31"), ODate.parse("2016-01-10"), ODate.parse("2015-12-29")};

  /**
   * Three time strings followed by two date strings.
   */
  public static final String [] DATE_TIME_IN_TZ = {"12:30:00", "14:20:00", "12:50:00", "2016-06-30", "2016-07-01"};
}
