package app.net.check;

/**
 * 简单的两个字符串比较
 */
public interface PairChecker {

    /**
     * 比较两个字符串
     */
    boolean matches(String s1, String s2);
}
