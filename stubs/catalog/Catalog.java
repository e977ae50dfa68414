/*
 * Part of the stand-ins for the Play Store (com.android.billingclient.api) and the portal server
 * (portal): the product catalog both of them read, catalog.tsv.
 */
package catalog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Catalog {
    public static final class Product {
        public final String sku;
        public final String skuType;
        public final String productTypeId;
        public final String name;
        public final long priceMicros;
        public final String currency;

        Product(String[] columns) {
            sku = columns[0];
            skuType = columns[1];
            productTypeId = columns[2];
            name = columns[3];
            priceMicros = Long.parseLong(columns[4]);
            currency = columns[5];
        }
    }

    private static List<Product> products = null;

    /** The products of catalog.tsv, read once. */
    public static synchronized List<Product> products() {
        if (products != null) {
            return products;
        }
        List<Product> read = new ArrayList<Product>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Catalog.class.getResourceAsStream("/catalog.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    read.add(new Product(line.split("\t")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        products = read;
        return products;
    }

    public static Product find(String sku) {
        for (Product product : products()) {
            if (product.sku.equals(sku)) {
                return product;
            }
        }
        return null;
    }
}
