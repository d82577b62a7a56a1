/*
 * Parses a one-line stock command such as "BEER stock1 7 monk 2", or a Chinese form, into a
 * product name and a map from the column names StockProductStore uses to counts. Any English label
 * sends the text to parseEnglish; otherwise the Chinese grammar applies. Both take the text before
 * the first label as the product, consume items left to right with only separators between them,
 * and convert each count through number; any breach throws invalid's exception.
 */
package org.fentaro.client.platform.bar.net.inventory;

import java.text.Normalizer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StockTextCommand {
    private static final String NUMBER="[0-9零〇一二两三四五六七八九十百千]+";
    private static final String WAREHOUSE="(?:[一二三123]号?仓库|仓库[一二三123])";
    private static final Pattern START=Pattern.compile(WAREHOUSE);
    private static final String LABEL="(?i)(?<![a-z0-9])(stock[123]|monk)(?![a-z0-9])";
    private static final Pattern ENGLISH_START=Pattern.compile(LABEL);
    /**
     * The lazy gap lets a number follow its label directly or after spaces, commas or colons.
     */
    private static final Pattern ENGLISH_ITEM=Pattern.compile(LABEL+"[\\s,:：]*?("+NUMBER+")\\s*(?:个)?");
    /**
     * An item is a warehouse or 缺/缺少 label, optional 里面/里 and 有, a count and an optional 个.
     */
    private static final Pattern ITEM=Pattern.compile("("+WAREHOUSE+"|缺少|缺)\\s*(?:里面|里)?\\s*(?:有)?\\s*("+NUMBER+")\\s*(?:个)?");
    public final String product;
    /**
     * Keys keep their order in the text; shortage values are negative.
     */
    public final Map<String,Integer> values;

    private StockTextCommand(final String product,final Map<String,Integer> values){
        this.product=product;this.values=Collections.unmodifiableMap(values);
    }

    public static StockTextCommand parse(final String text){
        if(text==null||text.length()>500)throw invalid();
        // NFKC turns full-width letters and digits into ASCII, so "ｓｔｏｃｋ１ ７" parses like "stock1
        // 7".
        final String input=Normalizer.normalize(text,Normalizer.Form.NFKC).trim();
        // English labels take precedence over Chinese warehouse labels.
        final Matcher englishStart=ENGLISH_START.matcher(input);
        if(englishStart.find())return parseEnglish(input,englishStart.start());
        final Matcher matcher=START.matcher(input);
        if(!matcher.find())throw invalid();
        final String product=input.substring(0,matcher.start()).replaceAll("[\\s,，;；:：]+$","").trim();
        if(product.length()==0)throw invalid();
        final String tail=input.substring(matcher.start());
        final Matcher item=ITEM.matcher(tail);
        final Map<String,Integer> values=new LinkedHashMap<>();
        int cursor=0;boolean monk=false;
        while(item.find()){
            // Gaps may hold only separators, and no item may follow a shortage, so 缺 must come
            // last.
            if(monk||!separator(tail.substring(cursor,item.start())))throw invalid();
            final String label=item.group(1);
            final String key;
            if(label.startsWith("缺")){monk=true;key="STOCK1_SHORTAGE";}
            else key="STOCK"+number(label.replaceAll("[号仓库]",""));
            final int count=number(item.group(2));
            // Shortage counts are stored negated.
            if(values.put(key,monk?-count:count)!=null)throw invalid();
            cursor=item.end();
        }
        // The Chinese form needs a shortage plus at least one warehouse.
        if(!monk||values.size()<2||!separator(tail.substring(cursor)))throw invalid();
        return new StockTextCommand(product,values);
    }

    private static boolean separator(final String value){
        return value.matches("[\\s,，。.;；、]*");
    }

    private static StockTextCommand parseEnglish(final String input,final int labelStart){
        final String product=input.substring(0,labelStart).replaceAll("[\\s,，;；:：]+$","").trim();
        if(product.isEmpty())throw invalid();
        final String tail=input.substring(labelStart);
        final Matcher item=ENGLISH_ITEM.matcher(tail);final Map<String,Integer> values=new LinkedHashMap<>();int cursor=0;
        while(item.find()){
            if(!separator(tail.substring(cursor,item.start())))throw invalid();
            final boolean monk=item.group(1).equalsIgnoreCase("monk");
            // Shortage counts are stored negated.
            final String key=monk?"STOCK1_SHORTAGE":item.group(1).toUpperCase(Locale.ROOT);
            final int count=number(item.group(2));
            if(values.put(key,monk?-count:count)!=null)throw invalid();
            cursor=item.end();
        }
        // The English form takes labels in any order, one at minimum.
        if(values.isEmpty()||!separator(tail.substring(cursor)))throw invalid();
        return new StockTextCommand(product,values);
    }

    private static int number(final String value){
        if(value.matches("[0-9]+")){
            try{return Integer.parseInt(value);}
            catch(final NumberFormatException e){throw invalid();}
        }
        final String normalized=value.replace('两','二').replace('〇','零');
        // Unit-free digits are read one by one: "二零五" gives "205", then 205.
        if(normalized.matches("[零一二三四五六七八九]+")){
            final StringBuilder out=new StringBuilder();
            for(final char c:normalized.toCharArray())out.append("零一二三四五六七八九".indexOf(c));
            return number(out.toString());
        }
        // Other forms must equal a generated numeral from 10 to 9999, so "一百零五" gives 105 while
        // "一十二" fails.
        for(int v=10;v<=9999;v++)if(chinese(v).equals(normalized))return v;
        throw invalid();
    }

    private static String chinese(int v){
        final StringBuilder out=new StringBuilder();boolean zero=false;
        final int[] values={1000,100,10,1};final String[] units={"千","百","十",""};
        for(int i=0;i<values.length;i++){
            final int digit=v/values[i];v%=values[i];
            // One 零 marks skipped places before remaining nonzero digits: 1005 gives 一千零五, 110
            // gives 一百一十.
            if(digit==0){if(out.length()>0&&v>0)zero=true;continue;}
            if(zero){out.append('零');zero=false;}
            // The leading 一 is omitted for 10-19 (十二).
            if(!(digit==1&&i==2&&out.length()==0))out.append("零一二三四五六七八九".charAt(digit));
            out.append(units[i]);
        }
        return out.toString();
    }

    private static IllegalArgumentException invalid(){
        return new IllegalArgumentException("格式：BEER 5 C 355 x6 stock1 7 stock2 3 stock3 0 monk 2。至少指定一个字段，字段不能重复，数量必须为非负整数。");
    }
}
