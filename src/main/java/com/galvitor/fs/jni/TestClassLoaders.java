/*
 * Builds a class path from jar files under a local Maven repository plus build output directories,
 * then loads and runs a read test inside two separate class realms that share one parent loader,
 * showing that the same classes can be loaded independently twice in one JVM. The test calls
 * getURLs for the path, makes a realm per URLClassLoader, and runBasicTest reflectively invokes a
 * static method in each. Separate helpers locate a resource relative to a class's package,
 * searching the context class loader chain before this class's own loader, and read it into a
 * string.
 */
package com.galvitor.fs.jni;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.codehaus.plexus.classworlds.ClassWorld;
import org.codehaus.plexus.classworlds.realm.ClassRealm;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class TestClassLoaders {
  /**
   * Prefix joined to each MAVEN_JARS entry in getURLs; the entries start with "/", so plain
   * concatenation yields the full file path.
   */
  static final String MAVEN_REPO_BASE = "/C:/Users/devuser/.m2/repository";

  /**
   * Repository-relative jar paths; getURLs places them before BASE_CLASSES, so they are searched
   * first by the class loaders built from that array.
   */
  static final String[] MAVEN_JARS = {
      "/com/galvitor/hadoop/hadoop-core/2.1.1/hadoop-core-2.1.1.jar",
      "/com/galvitor/hadoop/mapr-jni/2.1.2-SNAPSHOT/mapr-jni-2.2.1-SNAPSHOT.jar",
      "/commons-cli/commons-cli/1.2/commons-cli-1.2.jar",
      "/xerces/xerces/1.4.4/xerces-1.4.4.jar",
      "/xmlenc/xmlenc/0.52/xmlenc-0.52.jar",
      "/commons-httpclient/commons-httpclient/3.1/commons-httpclient-3.1.jar",
      "/commons-codec/commons-codec/1.5/commons-codec-1.5.jar",
      "/commons-net/commons-net/3.1/commons-net-3.1.jar",
      "/org/mortbay/jetty/jetty/6.1.14/jetty-6.1.14.jar",
      "/org/mortbay/jetty/jetty-util/6.1.14/jetty-util-6.1.14.jar",
      "/asm/asm/3.2/asm-3.2.jar",
      "/com/sun/jersey/jersey-core/1.8/jersey-core-1.8.jar",
      "/com/sun/jersey/jersey-json/1.8/jersey-json-1.8.jar",
      "/org/codehaus/jettison/jettison/1.1/jettison-1.1.jar",
      "/stax/stax-api/1.0.1/stax-api-1.0.1.jar",
      "/com/sun/xml/bind/jaxb-impl/2.2.3-1/jaxb-impl-2.2.3-1.jar",
      "/javax/xml/bind/jaxb-api/2.2.2/jaxb-api-2.2.2.jar",
      "/javax/xml/stream/stax-api/1.0-2/stax-api-1.0-2.jar",
      "/org/codehaus/jackson/jackson-core-asl/1.7.1/jackson-core-asl-1.7.1.jar",
      "/org/codehaus/jackson/jackson-jaxrs/1.7.1/jackson-jaxrs-1.7.1.jar",
      "/org/codehaus/jackson/jackson-xc/1.7.1/jackson-xc-1.7.1.jar",
      "/com/sun/jersey/jersey-server/1.8/jersey-server-1.8.jar",
      "/tomcat/jasper-runtime/5.5.12/jasper-runtime-5.5.12.jar",
      "/tomcat/jasper-compiler/5.5.12/jasper-compiler-5.5.12.jar",
      "/commons-el/commons-el/1.0/commons-el-1.0.jar",
      "/commons-daemon/commons-daemon/1.0.1/commons-daemon-1.0.1.jar",
      "/commons-logging/commons-logging/1.0.4/commons-logging-1.0.4.jar",
      "/log4j/log4j/1.2.15/log4j-1.2.15.jar",
      "/javax/mail/mail/1.4/mail-1.4.jar",
      "/javax/activation/activation/1.1/activation-1.1.jar",
      "/net/java/dev/jets3t/jets3t/0.6.1/jets3t-0.6.1.jar",
      "/org/mortbay/jetty/servlet-api-2.5/6.1.14/servlet-api-2.5-6.1.14.jar",
      "/com/google/code/p/arat/rat-lib/0.5.1/rat-lib-0.5.1.jar",
      "/commons-lang/commons-lang/2.4/commons-lang-2.4.jar",
      "/commons-collections/commons-collections/3.1/commons-collections-3.1.jar",
      "/commons-logging/commons-logging-api/1.0.4/commons-logging-api-1.0.4.jar",
      "/org/slf4j/slf4j-api/1.4.3/slf4j-api-1.4.3.jar",
      "/org/eclipse/jdt/core/3.1.1/core-3.1.1.jar",
      "/oro/oro/2.0.8/oro-2.0.8.jar",
      "/org/slf4j/slf4j-log4j12/1.4.3/slf4j-log4j12-1.4.3.jar",
      "/org/mockito/mockito-all/1.8.5/mockito-all-1.8.5.jar",
      "/org/mortbay/jetty/jetty-servlet-tester/6.1.14/jetty-servlet-tester-6.1.14.jar",
      "/org/codehaus/jackson/jackson-mapper-asl/1.5.2/jackson-mapper-asl-1.5.2.jar",
      "/org/aspectj/aspectjrt/1.6.5/aspectjrt-1.6.5.jar",
      "/org/aspectj/aspectjtools/1.6.5/aspectjtools-1.6.5.jar",
      "/commons-configuration/commons-configuration/1.8/commons-configuration-1.8.jar",
      "/org/apache/commons/commons-math/2.1/commons-math-2.1.jar",
      "/com/google/guava/guava/14.0.1/guava-14.0.1.jar",
      "/net/java/dev/eval/eval/0.5/eval-0.5.jar",
      "/org/apache/zookeeper/zookeeper/3.3.6/zookeeper-3.3.6.jar",
      "/jline/jline/0.9.94/jline-0.9.94.jar",
      "/com/galvitor/util/central-logging/2.1.1/central-logging-2.1.1.jar",
      "/junit/junit/4.11/junit-4.11.jar"
  };


   /**
    * Directories relative to the working directory, appended after the jars in getURLs.
    */
   static final String[] BASE_CLASSES = {
          "../jni/target/classes/",
          "../java/target/classes/",
          "../java/target/test-classes/",
      };
  /**
   * Open a stream to the URL identified by the reference class and a resource path
   * relative to the reference class's package.
   */
  public static BufferedInputStream openByteStream(Class<?> referenceClass, String resourceFileName) throws IOException {
    // A missing resource yields null rather than an exception, so callers must check the result.
    URL url = find(referenceClass, resourceFileName);
    if( url != null) {
      return new BufferedInputStream(url.openStream());
    }
    return null;
  }

  public static <T> String loadIntoString(Class<T> referenceClass, String path) throws IOException {
    // Null from openByteStream is turned into FileNotFoundException naming both the class and the
    // path.
    final BufferedInputStream in = openByteStream(referenceClass, path);
    if( in == null) {
      throw new FileNotFoundException(String.format("reference class:%s, path:%s", referenceClass.getName(), path));
    }

    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
        // Copies in chunks until read returns -1, writing only the bytes actually read each time.
        byte[] tmp = new byte[4028];
        int readBytes = 0;
        while ( (readBytes = in.read(tmp)) != -1) {
            buf.write(tmp, 0, readBytes);
        }
        buf.flush();
        // Decodes the collected bytes with the platform default charset.
        return buf.toString();
    } finally {
        // Closes the stream even when a read throws.
        in.close();
    }
}

  @Test
  @Ignore("The class path points to stale entries, reeable after fixing.")
  public void loadWithDiffentClassloadersInTheSameJVM() throws Exception {
    final String fileSystemClass = "com.galvitor.fs.MapRFileSystem";
    final URL[] originalClassPaths = TestClassLoaders.getURLs();
    // Using the parent of the test's own loader keeps the test class path out of the realms, so
    // classes are visible only through the URLs given explicitly.
    final ClassLoader parent = this.getClass().getClassLoader().getParent();
    ClassWorld cw = new ClassWorld();
    ClassRealm P = cw.newRealm("P", parent);  // create a parent realm
    System.out.println("===================SWITCHING TO P: " + P + "===============");
    try {
      // Loading must fail here: ClassNotFoundException is the expected outcome, and any successful
      // load ends the test through Assert.fail.
      P.loadClass("com.galvitor.fs.MapRFileSystem");
      Assert.fail("com.galvitor.fs.MapRFileSystem is found in the parent");
    }
    catch (ClassNotFoundException e) {
      // ok
    }

    // Each realm gets its own URLClassLoader over the same URLs, so the classes it loads, and
    // their static state, are distinct from those in the other realm.
    ClassRealm L1 = cw.newRealm("l1", URLClassLoader.newInstance(originalClassPaths, parent));

    System.out.println("===================SWITCHING TO C1: " + L1 + "===============");
    runBasicTest(L1);

    ClassRealm L2 = cw.newRealm("l2", URLClassLoader.newInstance(originalClassPaths, parent));
    System.out.println("===================SWITCHING TO C2: " + L2 + "===============");
    runBasicTest(L2);

  }

  private static void runBasicTest(ClassRealm realm) throws Exception {
    // Loading by name through the realm resolves the class in that realm's loader rather than the
    // caller's.
    Class<?> C2 = realm.loadClass("com.galvitor.fs.BasicReadTest");
    Method m = C2.getMethod("fsops");
    // Invoking with a null target requires fsops to be a public static no-argument method.
    m.invoke(null);
  }

  /**
   * Converts a java package to a path.
   */
  private static String packagePath(String packageName) {
    // For example "com.a.b" becomes "com/a/b/"; a trailing slash is added only when missing.
    final String packageAsPath = packageName.replaceAll("\\.", "/");
    return packageAsPath.endsWith("/") ? packageAsPath : packageAsPath + "/";
  }

  /**
   * Find the URL of resourceFileName inside the package of the reference class.
   * The context class loader and its parents are searched first; if none of them
   * has the resource, the class loader of this class is used.
   */
  public static URL find(Class<?> referenceClass, String resourceFileName) {
    final String packagePath = packagePath(referenceClass.getPackage().getName());
    // For package com.a and resource "x.txt" this gives "/com/a/x.txt".
    String resourcePath = packagePath + resourceFileName;
    if(!resourcePath.startsWith("/") ) {
      resourcePath = "/" + resourcePath;
    }

    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    while(cl != null) {
      // ClassLoader.getResource expects a name without a leading slash, so the first character is
      // dropped.
      final URL r = cl.getResource(resourcePath.substring(1));
      if( r != null) {
        return r;
      }
      // Walks up the parent chain explicitly and stops when getParent returns null.
      cl = cl.getParent();
    }

    // Class.getResource treats the leading slash as an absolute name, so the path is not resolved
    // relative to this class's package.
    return TestClassLoaders.class.getResource(resourcePath);
  }

  static URL[] getURLs() throws MalformedURLException {
    // Sized for both lists; i keeps counting from the jars into the directories, so the
    // directories fill the slots after the last jar.
    URL[] u = new URL[MAVEN_JARS.length + BASE_CLASSES.length];
    int i = 0;
    for(; i < MAVEN_JARS.length; i++) {
        u[i] = (new File(MAVEN_REPO_BASE + MAVEN_JARS[i]).toURL());
    }
    for(int x = 0; x < BASE_CLASSES.length; x++, i++) {
      u[i] = (new File(BASE_CLASSES[x]).toURL());
    }
    return u;
  }

  public static void main(String[] args) throws Exception {
    final TestClassLoaders t = new TestClassLoaders();
    // Calls the test method directly, so it runs here even though JUnit would skip it because of
    // @Ignore.
    t.loadWithDiffentClassloadersInTheSameJVM();
  }
}
