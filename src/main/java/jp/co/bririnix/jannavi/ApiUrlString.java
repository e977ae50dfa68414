package jp.co.bririnix.jannavi;

public class ApiUrlString {
    // PaymentApiのURL (末尾にleafIdの値を付ける)
    public static String getPrefixApiUrl() {
        return "https://api1.portal.example/index_api.php?branchId=PaymentApi&leafId=";
    }
}
