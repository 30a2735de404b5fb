/**
 * This class exists for the benefit of unix tool "what". 
 */
public class What {
    public static void main(String []s){
        // The "what" tool prints the text after each "@(#)" marker, so every line begins with one.
        System.out.println("@(#)"+ 
                           "/repo/cpp.sub.3/control/control_dm/java_j9_security_jvm_lm java_j9_security_jvm_lm jvm\n" +
                           "@(#)CXC1733334 R97A015 2017-06-05 18:07:24 CEST 868ab062-c7931bb9-81bc\n" + 
                           "@(#)git-rev:8c8fa9e5f45a6b622999d75791a47e876e0384b1" 
                          );
    }
}
