/*
 * Reads and writes rows of the PRODUCT table over JDBC, and every query turns its rows into JSON
 * through row. search, read and create's duplicate check see only active rows (DELETED null or
 * below 1000). create inserts a new row and returns it re-read through read. update checks
 * caller-supplied expected values against a fresh read and again in its SQL WHERE clause, so the
 * write only lands if nothing changed in between. The shortage is exposed as a positive "monque"
 * but stored negated in STOCK1_SHORTAGE, and integer validates every numeric input.
 */
package org.fentaro.client.platform.bar.net.inventory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StockProductStore {
    /**
     * KEYS and COLUMNS are parallel arrays: index i names the JSON field and its column, and index
     * 3 is the shortage pair whose value is negated on write.
     */
    private static final String[] KEYS={"stock1","stock2","stock3","monque"};
    private static final String[] COLUMNS={"STOCK1","STOCK2","STOCK3","STOCK1_SHORTAGE"};
    private static final String ACTIVE="(DELETED IS NULL OR DELETED < 1000)";
    private static final String SELECT="SELECT * FROM PRODUCT WHERE "+ACTIVE;

    private StockProductStore(){}

    public static JSONObject search(final Connection db,final String query)throws Exception{
        if(query.length()>200)throw new IllegalArgumentException("名称过长");
        final JSONArray rows=new JSONArray();
        // ! is escaped first so the escapes added for % and _ are not doubled; "a_b" becomes
        // "%A!_B%", and an empty query gives "%%", matching every active row.
        final String pattern="%"+query.toUpperCase(Locale.ROOT).replace("!","!!").replace("%","!%").replace("_","!_")+"%";
        // Name, subject and barcode are joined and uppercased, so one pattern matches any of them
        // case-insensitively, with NULL columns read as empty.
        try(PreparedStatement ps=db.prepareStatement(SELECT+" AND UPPER(COALESCE(MNEMONIC,'') || ' ' || COALESCE(SUBJECT,'') || ' ' || COALESCE(CODE,'')) LIKE ? ESCAPE '!' ORDER BY MNEMONIC,ID")){
            ps.setString(1,pattern);
            try(ResultSet rs=ps.executeQuery()){
                while(rs.next())rows.put(row(rs));
            }
        }
        return new JSONObject().put("products",rows);
    }

    public static JSONObject incremental(final Connection db,final String cursor)throws Exception{
        // A blank cursor falls back to a full listing with no incremental flag or nextCursor.
        if(cursor==null||cursor.trim().isEmpty())return search(db,"");
        final JSONArray rows=new JSONArray();
        // This query has no DELETED filter, so deleted rows are returned too; with >= the rows
        // stamped at the cursor come back on the next call.
        try(PreparedStatement ps=db.prepareStatement("SELECT * FROM PRODUCT WHERE LAST_MODIFIED >= ? ORDER BY LAST_MODIFIED ASC, ID ASC")){
            ps.setString(1,cursor);
            try(ResultSet rs=ps.executeQuery()){
                while(rs.next())rows.put(row(rs));
            }
        }
        String next=cursor;
        // With no rows the cursor is returned unchanged.
        if(rows.length()>0)next=rows.getJSONObject(rows.length()-1).optString("last_modified",cursor);
        return new JSONObject().put("products",rows).put("incremental",true).put("nextCursor",next);
    }

    public static JSONObject read(final Connection db,final int id)throws Exception{
        try(PreparedStatement ps=db.prepareStatement(SELECT+" AND ID=?")){
            ps.setInt(1,id);
            try(ResultSet rs=ps.executeQuery()){
                if(rs.next())return row(rs);
                throw new IllegalArgumentException("产品不存在或已删除");
            }
        }
    }

    /**
     * synchronized on the class so the duplicate check and the insert do not interleave between
     * concurrent calls in this JVM.
     */
    public static synchronized JSONObject create(final Connection db,final JSONObject body)throws Exception{
        final String code=body.getString("code").trim(),name=body.getString("mnemonic").trim(),category=body.getString("category").trim();
        // Barcode and name must be 1–255 characters after trimming; category may be empty.
        if(code.isEmpty()||code.length()>255||name.isEmpty()||name.length()>255||category.length()>255)
            throw new IllegalArgumentException("Invalid product barcode, name or category");
        // An active product with the same barcode is returned instead of creating a duplicate.
        try(PreparedStatement ps=db.prepareStatement(SELECT+" AND TRIM(CODE)=? ORDER BY ID")){
            ps.setString(1,code);
            try(ResultSet rs=ps.executeQuery()){
                if(rs.next())return new JSONObject().put("created",false).put("product",row(rs));
            }
        }
        final int cost=integer(body,"cost"),price=integer(body,"price");
        if(cost<0||price<0)throw new IllegalArgumentException("Prices must be non-negative");
        final String insert="INSERT INTO PRODUCT (CODE, MNEMONIC, SUBJECT, CATEGORY, COST, PRICE, STOCK1, STOCK2, STOCK3, STOCK1_SHORTAGE, DELETED, LAST_MODIFIED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, CURRENT_TIMESTAMP(0))";
        try(PreparedStatement ps=db.prepareStatement(insert,Statement.RETURN_GENERATED_KEYS)){
            ps.setString(1,code);ps.setString(2,name);ps.setString(3,name);ps.setString(4,category);
            ps.setInt(5,cost);ps.setInt(6,price);
            // Index 3 is monque, so a shortage of 2 is written as -2.
            for(int i=0;i<KEYS.length;i++){final int value=integer(body,KEYS[i]);ps.setInt(7+i,i==3?-value:value);}
            ps.executeUpdate();
            try(ResultSet keys=ps.getGeneratedKeys()){
                if(keys.next())return new JSONObject().put("created",true).put("product",read(db,keys.getInt(1)));
            }
        }
        throw new IllegalStateException("Missing new product ID");
    }

    public static JSONObject update(final Connection db,final JSONObject body)throws Exception{
        final int id=integer(body,"productId");final JSONObject old=read(db,id);
        final JSONObject original=body.getJSONObject("expected"),patch=body.getJSONObject("values");
        // The four stock keys are always present, then cost and price if patched, then both names;
        // positions 4 and up are price or name fields.
        final List<String> keys=new ArrayList<>(Arrays.asList(KEYS)),columns=new ArrayList<>(Arrays.asList(COLUMNS));
        for(final String price:new String[]{"cost","price"})if(patch.has(price)){keys.add(price);columns.add(price.toUpperCase(Locale.ROOT));}
        final boolean rename=patch.has("mnemonic")||patch.has("subject");
        if(rename){
            if(!patch.has("mnemonic")||!patch.has("subject")||!original.has("mnemonic")||!original.has("subject"))
                throw new IllegalArgumentException("Name updates require mnemonic and subject");
            keys.add("mnemonic");columns.add("MNEMONIC");keys.add("subject");columns.add("SUBJECT");
        }
        final int n=keys.size();
        // Both objects must hold exactly these keys, so every update restates all four stock
        // values; changing only price needs 5 keys in each.
        if(original.length()!=n||patch.length()!=n)throw new IllegalArgumentException("Invalid inventory/price fields");
        final Integer[] expected=new Integer[n];final int[] values=new int[n];
        for(int i=0;i<n;i++){
            final String key=keys.get(i);
            if(!original.has(key))throw new IllegalArgumentException("Missing original value: "+key);
            final boolean text=key.equals("mnemonic")||key.equals("subject");
            // Price fields may expect null, matched by IS NULL below; stock fields need an
            // integer.
            expected[i]=text?null:(i>=4&&original.isNull(key)?null:integer(original,key));
            values[i]=text?0:integer(patch,key);
            if(!text&&i>=4&&values[i]<0)throw new IllegalArgumentException("Prices must be non-negative integer cents");
            // The expected values must match the row as currently stored.
            final Integer current=text?null:(i>=4&&old.isNull(key)?null:integer(old,key));
            // This check against the fresh read fails early; the WHERE clause repeats it to catch
            // changes made between the read and the update.
            if(!Objects.equals(expected[i],current))throw new InventoryCommandServer.BusyException("Stock or price changed; refresh before submitting");
            if(text&&!original.getString(key).equals(old.optString(key,"")))throw new InventoryCommandServer.BusyException("Product name changed; refresh before submitting");
        }
        String sql="UPDATE PRODUCT SET LAST_MODIFIED=CURRENT_TIMESTAMP(0),";
        for(int i=0;i<n;i++)sql+=(i==0?"":",")+columns.get(i)+"=?";
        sql+=" WHERE ID=? AND "+ACTIVE;
        for(int i=0;i<n;i++){
            final String key=keys.get(i);
            // Stock compares through COALESCE(...,0) because row reads NULL stock as 0; a null
            // expected price adds no placeholder, which the binding loop mirrors by skipping it.
            sql+=(key.equals("mnemonic")||key.equals("subject"))?" AND COALESCE("+columns.get(i)+",'')=?":(i<4?" AND COALESCE("+columns.get(i)+",0)=?":" AND "+columns.get(i)+(expected[i]==null?" IS NULL":"=?"));
        }
        // Refuse the update if the name or category changed since the row was read.
        sql+=" AND COALESCE(MNEMONIC,'')=? AND COALESCE(CATEGORY,'')=?";
        try(PreparedStatement ps=db.prepareStatement(sql)){
            int p=1;
            // Binding order must match the SQL: new values, ID, expected values, then old name and
            // category.
            for(int i=0;i<n;i++){
                if(keys.get(i).equals("mnemonic")||keys.get(i).equals("subject"))ps.setString(p++,patch.getString(keys.get(i)));
                else ps.setInt(p++,i==3?-values[i]:values[i]);
            }
            ps.setInt(p++,id);
            for(int i=0;i<n;i++){
                if(keys.get(i).equals("mnemonic")||keys.get(i).equals("subject"))ps.setString(p++,original.getString(keys.get(i)));
                else if(expected[i]!=null)ps.setInt(p++,i==3?-expected[i]:expected[i]);
            }
            ps.setString(p++,old.getString("mnemonic"));
            ps.setString(p,old.getString("category"));
            if(ps.executeUpdate()!=1)throw new InventoryCommandServer.BusyException("产品或库存已变更，请重新选择产品");
        }
        for(int i=0;i<n;i++){
            final String key=keys.get(i);
            if(key.equals("mnemonic")||key.equals("subject"))old.put(key,patch.getString(key));
            else old.put(key,values[i]);
        }
        // The result is the earlier read with new values written over it, not a re-read;
        // stock1_shortage gets the stored negated form.
        old.put("stock1_shortage",-values[3]);return old;
    }

    private static int integer(final JSONObject body,final String key)throws Exception{
        final Object value=body.get(key);
        // Rejects non-Number values such as the string "5" and numbers with a fraction or exponent
        // such as 3.0.
        if(!(value instanceof Number)||!value.toString().matches("-?[0-9]+"))
            throw new IllegalArgumentException("数量必须是整数");
        final long l=((Number)value).longValue();
        // Integer.MIN_VALUE is excluded so negating a value for the shortage column cannot
        // overflow.
        if(l<=Integer.MIN_VALUE||l>Integer.MAX_VALUE)throw new IllegalArgumentException("数量超出范围");
        return (int)l;
    }

    /**
     * Copies every column under its lowercase label, then overwrites the main fields: text as
     * non-null strings, stock via getInt so NULL reads as 0.
     */
    private static JSONObject row(final ResultSet rs)throws Exception{
        final JSONObject o=new JSONObject();final ResultSetMetaData md=rs.getMetaData();
        for(int i=1;i<=md.getColumnCount();i++){
            Object value=rs.getObject(i);
            // Dates are emitted as their string form.
            if(value instanceof Date)value=value.toString();
            o.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT),value==null?JSONObject.NULL:value);
        }
        // monque is widened to long before negation, so no int value overflows; the raw
        // stock1_shortage key keeps the stored sign.
        return o.put("id",rs.getInt("ID")).put("code",s(rs.getString("CODE")))
                .put("mnemonic",s(rs.getString("MNEMONIC"))).put("category",s(rs.getString("CATEGORY")))
                .put("stock1",rs.getInt("STOCK1")).put("stock2",rs.getInt("STOCK2"))
                .put("stock3",rs.getInt("STOCK3")).put("monque",-(long)rs.getInt("STOCK1_SHORTAGE"));
    }

    private static String s(final String v){return v==null?"":v;}
}
