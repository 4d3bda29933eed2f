/*
 * Decides where payment files live on disk, creates those files with owner-only write access,
 * saves streams into them, and reads the XML payment configuration. The directory strings are
 * static state: they point at external storage when the class loads, and initDirs recomputes them,
 * falling back to the parent of the app's cache directory when external storage isn't mounted.
 * saveStreamToFile goes through createFileInDir, which applies setFilePermissions to the
 * directory, its parent and the file. parseConfig builds a PaymentConfig from the root paymode and
 * the matching channel element and hands it to initWithConfig of the given
 * BrisatoPaymentServiceImpl.
 */
package com.brisato.payment;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PaymentConfigLoader {
    /**
     * Every directory string ends in a slash because file names and subdirectories are appended by
     * plain concatenation. These class-load values use external storage even when it is not
     * mounted; only initDirs applies the fallback.
     */
    private static String baseDir = Environment.getExternalStorageDirectory() + "/";
    private static String sdkDir = baseDir + "Brisato/";
    /**
     * updateDir is public and initDirs overwrites it, so a value read before initDirs runs can
     * point somewhere other than the later one.
     */
    public static String updateDir = sdkDir + "Update/";
    public static String payConfigFileName = "nibirupayconfig.xml";
    public static String sdkConfigFileName = "nibirusdk.config";

    /**
     * Returns the file at path + fileName, creating the directory and the file when they are
     * absent. path must end with a separator because the two strings are joined without one. An
     * existing file is returned after its permissions are reset, with its contents untouched.
     */
    private static File createFileInDir(String path, String fileName) {
        File file = null;
        File desDir = new File(path);
        if (!desDir.exists()) {
            boolean mkdirs = desDir.mkdirs();
            // .nomedia is created only when this call made the directory; it tells Android's media
            // scanner to skip the folder.
            if (mkdirs) {
                try {
                    File answer = new File(path, ".nomedia");
                    answer.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The parent is opened as well, so for updateDir the Brisato directory above it also
        // becomes readable and searchable by everyone.
        setFilePermissions(desDir.getParentFile());
        setFilePermissions(desDir);

        String absPath = path + fileName;
        file = new File(absPath);
        if (file != null && !file.exists()) {
            try {
                boolean createNewFile = file.createNewFile();
                // false means the file appeared between the exists check and this call. The method
                // then returns null instead of that file.
                if (createNewFile) {
                    setFilePermissions(file);
                } else
                    file = null;
            } catch (IOException e) {
                return null;
            }

        } else {
            setFilePermissions(file);
        }

        return file;
    }

    /**
     * Reads the whole stream into memory before writing, and any existing file is overwritten. On
     * failure the file is deleted and null is returned. A null stream leaves the file as it is. The
     * stream is closed in every case.
     */
    public static File saveStreamToFile(String dirPath, String fileName,
                                        InputStream tempStream) {
        File file = null;
        file = createFileInDir(dirPath, fileName);
        if (file != null) {
            if (tempStream != null) {
                FileOutputStream fos = null;
                try {

                    int len = 0;
                    // The stream is read in chunks of up to 1024 bytes until read returns -1, and
                    // the whole payload is held in memory. A large download therefore costs its
                    // full size in heap before anything is written.
                    ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    while ((len = tempStream.read(buff)) != -1) {
                        swapStream.write(buff, 0, len);
                    }
                    byte[] data = swapStream.toByteArray();
                    swapStream.close();

                    fos = new FileOutputStream(file);
                    fos.write(data);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (file != null && file.exists())
                        file.delete();
                    return null;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        tempStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // without a stream the created file is returned as it is
            return file;
        }

        // createFileInDir returned null, so the stream is closed here because the try block above
        // never ran.
        if (tempStream != null) {
            try {
                tempStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only baseDir, sdkDir and updateDir change; the file name fields stay as they are. Example:
     * with storage unmounted and a cache directory of X/cache, updateDir becomes
     * X/Brisato/Update/.
     */
    public static final void initDirs(Context ctx) {
        String state = Environment.getExternalStorageState();
        if (TextUtils.equals(state, Environment.MEDIA_MOUNTED)) {
            baseDir = Environment.getExternalStorageDirectory() + "/";
        } else {
            baseDir = ctx.getCacheDir().getParent() + "/";
        }
        sdkDir = baseDir + "Brisato/";
        updateDir = sdkDir + "Update/";
    }

    /**
     * Read and execute are granted to everyone. Write is then cleared for everyone and granted
     * back to the owner alone. The order matters: clearing after the owner grant would leave no
     * one able to write. The return values of these calls are not checked.
     */
    public static void setFilePermissions(File file) {
        file.setReadable(true, false);
        file.setExecutable(true, false);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }


    /**
     * Parses the XML from is and passes the resulting PaymentConfig to payImpl.initWithConfig;
     * null arguments do nothing. Any exception is caught and printed. This includes a non-numeric
     * paymode or onlinemode and a product element without text. Such an exception ends parsing,
     * but initWithConfig calls that already ran stay in effect.
     */
    public static void parseConfig(InputStream is, BrisatoPaymentServiceImpl payImpl) {
        if (is == null || payImpl == null) {
            return;
        }

        // One PaymentConfig and one products list serve every child element. Two matching channel
        // elements therefore add to the same list and call initWithConfig twice with the same
        // object.
        PaymentConfig cfg = new PaymentConfig();

        List<PayOrder> products = new ArrayList<PayOrder>();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // reject DTDs so that no external entities are resolved
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // A parser that does not recognise the feature falls back to not expanding entity
            // references.
            dbf.setExpandEntityReferences(false);
        }
        DocumentBuilder db;

        try {
            db = dbf.newDocumentBuilder();
            Document document = db.parse(is);
            Element element = document.getDocumentElement();
            // A root without a numeric paymode throws here, so nothing is configured.
            int payMode = Integer.parseInt(element.getAttribute("paymode"));


            // 获取所有节点
            NodeList nodes = element.getChildNodes();
            if (nodes != null) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Only element children are handled; text and comment nodes between elements
                    // are skipped.
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {

                        // Mode 0 needs no channel element. initWithConfig runs once per element
                        // child of the root with type 0, and not at all if the root has no element
                        // children.
                        if (payMode == 0) {
                            cfg.setType(0);
                            payImpl.initWithConfig(cfg);
                        } else if (payMode == 1) {
                            // Each mode reacts only to its own channel element name; elements for
                            // other channels are ignored.
                            if ("mitv".equals(nodes.item(i).getNodeName())) {
                                Element elt = (Element) nodes.item(i);
                                String appid = elt.getAttribute("appid");
                                String appkey = elt.getAttribute("appkey");
                                String appsecret = elt.getAttribute("appsecret");
                                int onlinemode = Integer.parseInt(elt.getAttribute("onlinemode"));

                                cfg.setType(1);
                                cfg.setAppId(appid);
                                cfg.setAppKey(appkey);
                                cfg.setOnlineMode(onlinemode);

                                NodeList productList = elt.getChildNodes();
                                for (int j = 0; j < productList.getLength(); j++) {
                                    if (productList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                        if ("product".equals(productList.item(j)
                                                .getNodeName())) {

                                            Element e = (Element) productList.item(j);
                                            PayOrder p = new PayOrder();
                                            p.setType(1);
                                            p.setProductName(e
                                                    .getAttribute("productcode"));
                                            // amount is optional; when it is absent or empty, the
                                            // PayOrder keeps its own default.
                                            if (!TextUtils.isEmpty(e
                                                    .getAttribute("amount"))) {
                                                p.setAmount(Integer.parseInt(e
                                                        .getAttribute("amount")));
                                            }

                                            // The first child must be a text node holding the
                                            // product id. An empty product element makes it null,
                                            // and the resulting exception stops the whole parse
                                            // before initWithConfig runs for this block.
                                            p.setProductId(e.getFirstChild()
                                                    .getNodeValue());
                                            products.add(p);
                                        }
                                    }
                                }

                                cfg.setProducts(products);

                                payImpl.initWithConfig(cfg);
                            }

                        } else if (payMode == 2) {
                            // 移动
                            if ("cmcc".equals(nodes.item(i).getNodeName())) {
                                Element elt = (Element) nodes.item(i);
                                // Boolean.parseBoolean returns true only for "true" in any letter
                                // case. A missing or different value therefore turns off the
                                // PaymentConfig default of true.
                                boolean isrepeated = Boolean.parseBoolean(elt
                                        .getAttribute("isrepeated"));
                                String usesms = elt.getAttribute("usesms");

                                cfg.setType(2);
                                cfg.setRepeated(isrepeated);
                                cfg.setUseSms(usesms);
                                NodeList productList = elt.getChildNodes();
                                for (int j = 0; j < productList.getLength(); j++) {
                                    if (productList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                        if ("product".equals(productList.item(j)
                                                .getNodeName())) {

                                            Element e = (Element) productList.item(j);
                                            PayOrder p = new PayOrder();
                                            p.setType(2);
                                            String orderNo = e
                                                    .getAttribute("billingindex");
                                            String propertyId = e
                                                    .getAttribute("propertyid");

                                            // billingindex is kept as the order number, unparsed.
                                            p.setOrderNo(orderNo);
                                            // propertyid is stored as the product name, as the id
                                            // comes from the element's text.
                                            p.setProductName(propertyId);

                                            p.setProductId(e.getFirstChild()
                                                    .getNodeValue());
                                            products.add(p);
                                        }
                                    }
                                }

                                cfg.setProducts(products);

                                payImpl.initWithConfig(cfg);

                            }


                        } else if (payMode == 3) {
                            // nothing is configured for this mode
                        } else if (payMode == 4) {
                            // 电信
                            if ("telecom".equals(nodes.item(i).getNodeName())) {
                                Element elt = (Element) nodes.item(i);
                                String gameId = elt.getAttribute("gameid");
                                String gameName = elt.getAttribute("gamename");
                                String cpCode = elt.getAttribute("cpcode");

                                cfg.setType(4);
                                cfg.setGameId(gameId);
                                cfg.setGameName(gameName);
                                cfg.setCpCode(cpCode);
                                NodeList productList = elt.getChildNodes();
                                for (int j = 0; j < productList.getLength(); j++) {
                                    if (productList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                        if ("product".equals(productList.item(j)
                                                .getNodeName())) {

                                            Element e = (Element) productList.item(j);
                                            PayOrder p = new PayOrder();
                                            p.setType(4);
                                            String toolId = e
                                                    .getAttribute("toolid");
                                            String price = e
                                                    .getAttribute("price");
                                            String description = e
                                                    .getAttribute("des");

                                            // toolid is stored through setCallbackUrl, and the
                                            // price stays as attribute text rather than a number.
                                            p.setCallbackUrl(toolId);
                                            p.setPrice(price);
                                            p.setDescription(description);

                                            p.setProductId(e.getFirstChild()
                                                    .getNodeValue());
                                            products.add(p);
                                        }
                                    }
                                }

                                cfg.setProducts(products);

                                payImpl.initWithConfig(cfg);

                            }
                        }


                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
