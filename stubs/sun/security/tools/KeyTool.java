/*
 * Stand-in for sun.security.tools.KeyTool, keytool's entry point in JDK 6 and earlier, which later
 * JDKs no longer have. It hands the arguments unchanged to the JDK's own keytool,
 * sun.security.tools.keytool.Main, which does the real work. Built into java.base with
 * --patch-module (see pom.xml and README.md).
 */
package sun.security.tools;

public class KeyTool {

    private KeyTool(){
    }

    public static void main(String[] _args){
        try{
            sun.security.tools.keytool.Main.main(_args);
        }catch(RuntimeException re){
            throw re;
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }
}
