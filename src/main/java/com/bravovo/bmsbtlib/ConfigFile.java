/*
 * Keeps a list of ConfigData entries for one board and moves their values between three forms: a
 * bundled limit XML, a user config XML file and a flat byte list. openLimitFile must run first,
 * because it builds the entries (name, byte width, endian, bounds and display data) and the shared
 * start_address and endian strings. openConfigFile then overwrites the values of entries whose
 * names match. saveConfigFile writes the current values in the layout that openConfigFile reads.
 * getRawData and setRawData pack and unpack the values in list order, using each entry's byte
 * width and endian.
 */
package com.bravovo.bmsbtlib;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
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
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ConfigFile {
    /**
     * The context is used only by openLimitFile, to open raw resources.
     */
    public ConfigFile(Context context)
    {
        this.context = context;
    }
    Context context;
    /**
     * Hex text such as "0x10" read from the limit file's sys_config. It is read only while null or
     * empty, so a later openLimitFile call keeps the first value.
     */
    String start_address;
    /**
     * Text from the limit file, mapped onto each entry when it is "LITTLE_ENDIAN" or "BIG_ENDIAN".
     * Like start_address, it is read only while still null or empty.
     */
    String endian;
    /**
     * Set by openLimitFile to the requested type once that type maps to a resource, even if
     * parsing later fails.
     */
    int limit_file_type = 0;
    int config_file_type = 0;

    /**
     * Loads values from a saved config XML into entries already built by openLimitFile. Returns
     * false for a null or empty name, for a file with no board element or no boardType, or for a
     * boardType that differs from config_file_type. Parse and I/O errors, and non-numeric
     * boardType or data text, are thrown to the caller rather than turned into false.
     */
    public boolean openConfigFile(String filename, int config_file_type) throws IOException, ParserConfigurationException, SAXException {

        if (filename == null) return false;
        if (filename.length() == 0) return false;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document;
        // try-with-resources closes the file even when parse throws.
        try (InputStream inputStream = new FileInputStream(filename)) {
            document = builder.parse(inputStream);
        }
        Element root = document.getDocumentElement();

        NodeList boards = root.getElementsByTagName("board");
        String board_type = null;
        if(boards.getLength()!=0){
            Node board = boards.item(0);
            board = board.getFirstChild(); // 获得第一个节点
            int i = 0;
            // Scans at most 201 steps over the children of the first board, stopping at the first
            // boardType with non-empty text or after the last child.
            while(board != null && (board_type == null || board_type.isEmpty()) && (i <= 200)){
                // A boardType with empty text is matched again on the next pass without moving on,
                // so in that case only the counter i ends the loop.
                if(board.getNodeName().equals("boardType")){
                    board_type = (board.getTextContent());
                }
                else {
                    //继续下一个节点
                    board = board.getNextSibling();
                }
                i++;
            }
            if(board_type != null) {
                // Example: boardType text "3" with config_file_type 3 passes, while "4" returns
                // false before any value is changed.
                int type = Integer.parseInt(board_type);
                if (type != config_file_type) return false;
            }
            else
                return false;
        }
        else
        {
            return false;
        }

        // Only the first config element is read, and each element child of it (config_0, config_1
        // and so on, as saveConfigFile writes them) is one name/data pair.
        NodeList configs = root.getElementsByTagName("config");
        Node config = configs.item(0);
        NodeList configChildNodes = config.getChildNodes();

        String name = null;
        String data = null;
        for(int j = 0; j < configChildNodes.getLength(); j++){ //便利名字
            Node configChild = configChildNodes.item(j);

            if (configChild.getNodeType() == Node.ELEMENT_NODE){

                NodeList configChildChildNodes = configChild.getChildNodes();
                for(int k = 0; k < configChildChildNodes.getLength(); k++){
                    Node configChildChild = configChildChildNodes.item(k);

                    if (configChildChild.getNodeType() == Node.ELEMENT_NODE){
                        if(configChildChild.getNodeName().equals("name")){
                            name = configChildChild.getTextContent();
                        }

                        if(configChildChild.getNodeName().equals("data")){
                            data = configChildChild.getTextContent();
                        }
                    }

                }
                // Only the first entry with an exactly matching name gets the value, because name
                // is cleared after the match and later entries no longer compare equal. Names with
                // no entry are ignored. Integer.valueOf limits saved values to the int range.
                if((name != null && data != null) && (!name.isEmpty() && !data.isEmpty())){
                    for (ConfigData item : this.data){
                        if(item.getName().equals(name)){
                            item.setDat(Integer.valueOf(data));
                            name = null;
                            data = null;
                        }
                    }

                }


            }
        }

        // True even when no pair matched an entry.
        return true;

    }

    /**
     * Writes the board type and every entry's name and value to a new XML file under path, and
     * returns that file's path. An existing file is never overwritten: if name.xml exists, the
     * first free name_1.xml, name_2.xml and so on is used. For example, with foo.xml and foo_1.xml
     * present, the result is foo_2.xml.
     */
    public String saveConfigFile(int config_file_type, String path, String filename) throws  IOException {

        XmlSerializer serializer = Xml.newSerializer();
        File file = new File(path);
        // mkdirs also creates any missing parent folders.
        if(!file.exists()) //若文件夹不存在
            file.mkdirs();
        //创建文件
        file = new File(path + "/" + filename + ".xml");
        if(file.exists()){
            int i = 1;
            while(true){
                file = new File(path + "/" + filename + "_" + String.valueOf(i) + ".xml");
                if(file.exists())
                    i++;
                else
                    break;
            }
        }

        FileOutputStream out = new FileOutputStream(file);

        //设置xml文档的输出结果

        serializer.setOutput(out, "utf-8");
        serializer.startDocument("utf-8", true);
        // The root data element holds board/boardType and config, the tags openConfigFile looks
        // for.
        serializer.startTag(null, "data");

        serializer.startTag(null, "board");
        serializer.startTag(null, "boardType");
        serializer.text(String.valueOf(config_file_type));
        serializer.endTag(null, "boardType");


        serializer.endTag(null, "board");
        serializer.startTag(null, "config");
        int i = 0;

        for (ConfigData item : this.data) {
            // Child tags are numbered in list order. openConfigFile ignores the tag name and reads
            // only the name and data children.
            serializer.startTag(null, "config_" + String.valueOf(i));
            //开始节点name
            serializer.startTag(null, "name");
            serializer.text(item.getName());
            serializer.endTag(null, "name");
            serializer.startTag(null, "data");
            // The value is written in decimal, the form Integer.valueOf parses when the file is
            // opened again.
            serializer.text(String.valueOf(item.getDat()));
            serializer.endTag(null, "data");
            serializer.endTag(null, "config_" + String.valueOf(i));
            i++;
        }

        serializer.endTag(null, "config");
        //闭合根节点
        serializer.endTag(null, "data");

        serializer.endDocument();
        out.close();
        return file.getPath();
    }



    /**
     * Concatenates each entry's value in list order, as getByteNumber bytes in that entry's
     * endian; this is the layout setRawData reads back. For example, a 1-byte entry of 5 followed
     * by a big-endian 2-byte entry of 0x1234 gives [0x05, 0x12, 0x34]. An entry whose width is not
     * 1, 2, 4 or 8 adds no bytes.
     */
    public List<Byte> getRawData(){
        List<Byte> raw_data = new ArrayList<>();
        for (ConfigData item : this.data){
            raw_data.addAll(longToBytes(item.getDat(),item.getByteNumber(),item.getEndian()));
        }
        return raw_data;
    }

    /**
     * Reads entries back from a byte list in the same order and widths as getRawData, with index
     * as a running offset. Returns false at the first entry whose width is not 1, 2, 4 or 8, or
     * whose setDat returns false; entries before it keep their new values. A list shorter than the
     * total width makes List.get throw IndexOutOfBoundsException.
     */
    public boolean setRawData(List<Byte> raw_data){
        int index = 0;
        for (ConfigData config_data_item : this.data){
            boolean result = false;
            switch (config_data_item.getByteNumber()){
                case 1:
                    result = config_data_item.setDat(bytesToLong(raw_data,index,1,config_data_item.getEndian()));
                    index+=1;
                    break;
                case 2:
                    result = config_data_item.setDat(bytesToLong(raw_data,index,2,config_data_item.getEndian()));
                    index+=2;
                    break;
                case 4:
                    result = config_data_item.setDat(bytesToLong(raw_data,index,4,config_data_item.getEndian()));
                    index+=4;
                    break;
                case 8:
                    result = config_data_item.setDat(bytesToLong(raw_data,index,8,config_data_item.getEndian()));
                    index+=8;
                    break;
            }
            if(!result) return false;
        }
        return true;
    }

    /**
     * Builds the entries from one of eleven bundled limit resources, chosen by type 1 to 11; any
     * other type returns false with nothing changed. Entries are appended to the list, which is
     * never cleared, so each successful call adds another full set. Any exception during parsing
     * is caught and returns false, possibly after some entries were already added.
     */
    public boolean openLimitFile(int config_limit_file_type){
        int limit_file_id = 0;
        switch (config_limit_file_type){
            case 1:
                limit_file_id = R.raw.config_limit_1;
                break;
            case 2:
                limit_file_id = R.raw.config_limit_2;
                break;
            case 3:
                limit_file_id = R.raw.config_limit_3;
                break;
            case 4:
                limit_file_id = R.raw.config_limit_4;
                break;
            case 5:
                limit_file_id = R.raw.config_limit_5;
                break;
            case 6:
                limit_file_id = R.raw.config_limit_6;
                break;
            case 7:
                limit_file_id = R.raw.config_limit_7;
                break;
            case 8:
                limit_file_id = R.raw.config_limit_8;
                break;
            case 9:
                limit_file_id = R.raw.config_limit_9;
                break;
            case 10:
                limit_file_id = R.raw.config_limit_10;
                break;
            case 11:
                limit_file_id = R.raw.config_limit_11;
                break;
        }
        if (limit_file_id == 0)
            return false;
        // Set before parsing, so it holds the requested type even when parsing fails.
        limit_file_type = config_limit_file_type;
        //创建解析工厂
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        //获取输入流
        try (InputStream inputStream = context.getResources().openRawResource(limit_file_id)) {
            //从工厂创建解析器对象
            DocumentBuilder builder = factory.newDocumentBuilder();
            //使用DocumentBuilder的parse方法解析输入流，返回Document类实例。
            Document document = builder.parse(inputStream);
            //通过Document对象获取XML文档根节点
            Element root = document.getDocumentElement();
            //获取sys_config节点列表
            NodeList sys_configs = root.getElementsByTagName("sys_config");

            if(sys_configs.getLength()!=0){
                //得到第一个sys_config节点
                Node sys_config = sys_configs.item(0);
                sys_config = sys_config.getFirstChild(); // 获得第一个节点
                // Walks the first sys_config's children until one is named start_address. If there
                // is none, the walk reaches null, and the resulting NullPointerException is caught
                // below and returns false.
                while(start_address == null || start_address.isEmpty()){
                    if(sys_config.getNodeName().equals("start_address")){
                        start_address = (sys_config.getTextContent());
                    }
                    else {
                        //继续下一个节点
                        sys_config = sys_config.getNextSibling();
                    }
                }
                // Restarts from the first child, since the previous walk may have stopped partway,
                // at start_address.
                sys_config = sys_configs.item(0);

                sys_config = sys_config.getFirstChild(); // 获得第一个节点
                while(endian == null || endian.isEmpty()){
                    if(sys_config.getNodeName().equals("endian")){
                        endian = (sys_config.getTextContent());
                    }
                    else {
                        //继续下一个节点
                        sys_config = sys_config.getNextSibling();
                    }
                }

            }
            else{
                //如果不是则返回
                return false;
            }

            //获取config_map节点列表
            NodeList config_maps = root.getElementsByTagName("config_map");

            if(config_maps.getLength()!=0){
                //得到第一个config_map节点
                Node config_map_item = config_maps.item(0);
                //获得config_map的子节点列表
                NodeList config_map_item_nodes = config_map_item.getChildNodes();

                //config_map_item_nodes.getLength()包含换行，标签，文本三种节点，会置入“\n”字符串

                //通过getNodeType()方法解决这个问题
                for(int i = 0 ; i<config_map_item_nodes.getLength();i++)
                {
                    Node node_i = config_map_item_nodes.item(i);
                    if(node_i.getNodeType() == Node.ELEMENT_NODE){
                        ConfigData configData = new ConfigData();
                        // Every entry gets the same base address: the text after its first two
                        // characters, read as hex. For example, "0x1A" gives 26.
                        configData.setAddress(Integer.valueOf(start_address.substring(2),16));
                        // Any other endian text leaves setEndian uncalled for this entry.
                        if(endian.equals("LITTLE_ENDIAN"))
                            configData.setEndian(ConfigData.Endian.LITTLE);
                        else if(endian.equals("BIG_ENDIAN"))
                            configData.setEndian(ConfigData.Endian.BIG);
                        //获取次级节点属性列表
                        NodeList config_item_nodes = node_i.getChildNodes();
                        //依次获取每一个项目
                        for(int j = 0 ; j<config_item_nodes.getLength();j++)
                        {
                            Node childChildNode = config_item_nodes.item(j);

                            if(childChildNode.getNodeType() == Node.ELEMENT_NODE){
                                if(childChildNode.getNodeName().equals("name")){
                                    configData.setName((childChildNode.getTextContent()));
                                }
                                else if(childChildNode.getNodeName().equals("english_name")){
                                    configData.setEnglishName((childChildNode.getTextContent()));
                                }
                                else if(childChildNode.getNodeName().equals("byte_number")){
                                    // Only widths of 1, 2, 4 or 8 are handled by getRawData and
                                    // setRawData.
                                    configData.setByteNumber(Integer.valueOf(childChildNode.getTextContent()));
                                }
                                else if(childChildNode.getNodeName().equals("type")){
                                    // Any other type text leaves the view type unset.
                                    if(childChildNode.getTextContent().equals("line_edit"))
                                        configData.setViewType(ConfigData.LimitData.LINE_EDIT);
                                    else if(childChildNode.getTextContent().equals("combo_box"))
                                        configData.setViewType(ConfigData.LimitData.COMBO_BOX);
                                }
                                else if(childChildNode.getNodeName().equals("max")){
                                    // max and min are parsed as decimal ints; other text throws
                                    // and ends the whole load with false.
                                    configData.setMax(Integer.valueOf(childChildNode.getTextContent()));
                                }
                                else if(childChildNode.getNodeName().equals("min")){
                                    configData.setMin(Integer.valueOf(childChildNode.getTextContent()));
                                }
                                else if(childChildNode.getNodeName().equals("unit")){
                                    configData.setUnit((childChildNode.getTextContent()));
                                }
                                else if(childChildNode.getNodeName().equals("num_to_display")){
                                    configData.setNumToDisplayExpression(childChildNode.getTextContent());

                                }
                                else if(childChildNode.getNodeName().equals("display_to_num")){
                                    configData.setDisplayToNumExpression(childChildNode.getTextContent());
                                }
                                else if(childChildNode.getNodeName().equals("items")){
                                    List<ConfigData.ComboBoxData> comboBoxItems = new ArrayList<>();
                                    NodeList comboBoxNodes = childChildNode.getChildNodes();
                                    // Each element child of items becomes one combo option with a
                                    // name and an integer value. Non-element children, such as
                                    // whitespace text, create an object that is never added.
                                    for(int k = 0; k < comboBoxNodes.getLength();k++){
                                        Node comboBoxChild = comboBoxNodes.item(k);
                                        ConfigData.ComboBoxData comboBoxItem = new ConfigData.ComboBoxData();
                                        if(comboBoxChild.getNodeType() == Node.ELEMENT_NODE){
                                            //获取次级节点属性列表
                                            NodeList comboBoxChildNodes = comboBoxChild.getChildNodes();

                                            for(int l = 0;l < comboBoxChildNodes.getLength();l++){
                                                Node comboBoxChildChild = comboBoxChildNodes.item(l);
                                                if(comboBoxChildChild.getNodeType() == Node.ELEMENT_NODE){
                                                    if(comboBoxChildChild.getNodeName().equals("name")){
                                                        comboBoxItem.name = comboBoxChildChild.getTextContent();
                                                    }
                                                    else if(comboBoxChildChild.getNodeName().equals("value")){
                                                        comboBoxItem.value = Integer.valueOf(comboBoxChildChild.getTextContent());
                                                    }
                                                }
                                            }
                                            comboBoxItems.add(comboBoxItem);
                                        }
                                    }
                                    configData.setComboBoxItems(comboBoxItems);
                                }
                                else if(childChildNode.getNodeName().equals("tip")){
                                    configData.setTip((childChildNode.getTextContent()));
                                }
                                else if(childChildNode.getNodeName().equals("english_tip")){
                                    configData.setEnglishTip((childChildNode.getTextContent()));
                                }
                            }
                        }
                        // Entries keep their config_map order, which fixes the byte layout used by
                        // getRawData and setRawData.
                        this.data.add(configData);
                    }
                }
            }
            else{
                return false;
            }
        }

        catch (Exception e) {
            return false;
        }

        return true;

    }

    /**
     * Returns the live list, so changes made by the caller are seen by every other method.
     */
    public List<ConfigData> getConfigData(){
        return this.data;
    }

    /**
     * Filled only by openLimitFile; the other methods read or update entries but never add or
     * remove them.
     */
    private List<ConfigData> data = new ArrayList<ConfigData>();

    public final static int MIN_MEMORY_VERSION = 1;
    public final static int MAX_MEMORY_VERSION = 10;

    /**
     * Assembles sizeInByte bytes, starting at index, into one value, reading each byte as
     * unsigned. For example, bytes [0x12, 0x34] give 0x1234 (4660) as BIG and 0x3412 (13330) as
     * LITTLE. A size other than 1, 2, 4 or 8, or an order that is neither BIG nor LITTLE for sizes
     * above 1, returns 0.
     */
    public static long bytesToLong(List<Byte> raw_data,int index,int sizeInByte, ConfigData.Endian order) {
        long result = 0;
        switch (sizeInByte){
            case 1:
                // Masking with 0xFF turns a negative byte such as -1 into 255.
                result = raw_data.get(index) & 0xFF;
                break;
            case 2:
                // An int shift is enough here, since two bytes reach at most 0xFFFF.
                if(order == ConfigData.Endian.BIG) { result |= (( raw_data.get(index) & 0xFF ) << 8) | (raw_data.get(index+1) & 0xFF); }
                else if (order == ConfigData.Endian.LITTLE) {result |= ( raw_data.get(index) & 0xFF ) | ((raw_data.get(index+1) & 0xFF) << 8);}
                break;
            case 4:
                if(order == ConfigData.Endian.BIG) {
                    // Widened to long before the shift, so a top byte of 0x80 or more stays positive.
                    for(int i=(sizeInByte-1)*8, j=0;i>=0;i-=8, j++) {result |= ((long)( raw_data.get(index+j) & 0xFF ) << i);}
                }
                else if (order == ConfigData.Endian.LITTLE) {
                    // index is advanced directly, which changes only this method's local copy of
                    // the argument.
                    for(int i=0;i<sizeInByte*8;i+=8, index++){result |= ((long)( raw_data.get(index) & 0xFF ) << i);}
                }
                break;
            case 8:
                if(order == ConfigData.Endian.BIG) {
                    // Eight bytes fill all 64 bits, so a first BIG byte of 0x80 or more gives a
                    // negative long.
                    for(int i=(sizeInByte-1)*8, j=0;i>=0;i-=8, j++) {result |= ( ((long)raw_data.get(index+j) & 0xFF ) << i);}
                }
                else if (order == ConfigData.Endian.LITTLE) {
                    for(int i=0;i<sizeInByte*8;i+=8, index++){result |= ( ((long)raw_data.get(index) & 0xFF ) << i);}
                }
                break;
        }
        return result;
    }

    /**
     * Inverse of bytesToLong: keeps the low sizeInByte bytes of longVal, most significant first
     * for BIG and least significant first for LITTLE. For example, 0x01020304 at size 4 gives [1,
     * 2, 3, 4] as BIG and [4, 3, 2, 1] as LITTLE. Bits above the size are dropped, so 0x1FF at
     * size 1 gives 0xFF. Unsupported sizes, or for sizes above 1 unsupported orders, give an empty
     * list.
     */
    private List<Byte> longToBytes(long longVal,int sizeInByte, ConfigData.Endian order){
        List<Byte> tempVal = new ArrayList<Byte>();
        switch (sizeInByte){
            case 1:
                tempVal.add((byte)(longVal & 0xFF));
                break;
            case 2:
                if(order == ConfigData.Endian.BIG) {
                tempVal.add((byte) ( (longVal >> 8) & 0xFF));
                tempVal.add((byte) (longVal & 0xFF));
            }
            else if (order == ConfigData.Endian.LITTLE) {
                    tempVal.add((byte) (longVal & 0xFF));
                    tempVal.add((byte) ((longVal >> 8) & 0xFF));
                }
            break;
            case 4:
                if(order == ConfigData.Endian.BIG) {
                    for(int i=(sizeInByte-1)*8;i>=0;i-=8){ tempVal.add((byte)((longVal >> i) & 0xFF)); }
                }
                else if (order == ConfigData.Endian.LITTLE) {
                    for(int i=0;i<sizeInByte*8;i+=8){ tempVal.add((byte)((longVal >> i) & 0xFF)); }
                }
                break;
            case 8:
                if(order == ConfigData.Endian.BIG) {
                    for(int i=(sizeInByte-1)*8;i>=0;i-=8){ tempVal.add((byte)((longVal >> i) & 0xFF)); }
                }
                else if (order == ConfigData.Endian.LITTLE) {
                    for(int i=0;i<sizeInByte*8;i+=8){ tempVal.add((byte)((longVal >> i) & 0xFF)); }
                }
                break;
        }
        return tempVal;
    }


}
