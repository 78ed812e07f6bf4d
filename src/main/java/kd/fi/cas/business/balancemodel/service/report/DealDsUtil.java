/*
 * Offers DataSet helpers for the report services: a left join that falls back to constant
 * placeholder columns when there is no lookup, creation of an empty DataSet with a year column,
 * and a close that skips nulls.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.BuildDataSet;

/**
 * @Description: 处理数据实体-工具类
 **/
public class DealDsUtil {

    /**
     * DataSet 左连接
     * @param left_ds              左表
     * @param right_ds         右表
     * @param left_onField    连接的左表字段
     * @param right_onField 连接的右表字段
     * @param sel_Fields         需要的字段
     * @return
     */
    public static DataSet getLeftJoinDs(DataSet left_ds
            ,DataSet right_ds
            ,String left_onField,String right_onField
            ,String[] sel_Fields){
        // With a lookup, every left column is kept and only sel_Fields are taken from the right
        // side. Left rows without a match stay in the result. Without a lookup, the same names are
        // added as constant columns, so later steps see the same columns either way.
        if(right_ds != null){
            left_ds =left_ds.join(right_ds, JoinType.LEFT)
                    .on(left_onField,right_onField)
                    .select(getDsFields(left_ds), sel_Fields)
                    .finish();
        }else{
            left_ds=addFields(left_ds,sel_Fields);
        }
        return left_ds;
    }

    /**
     * 获取 数据实体的字段
     * @param ds
     * @return
     */
    private static String[] getDsFields(DataSet ds){
        return ds.getRowMeta().getFieldNames();
    }
    /**
     * 数据实体-添加字段
     * @param ds         数据实体
     * @param fields   添加的字段(字符串格式)
     * @return
     */
    private static DataSet addFields(DataSet ds,String...fields){
        // The first array holds the value expressions and the second the column names, paired by
        // position.
        return ds.addFields(addBlackFields(fields),fields);
    }
    private static String[] addBlackFields(String...fields){
        int size=fields.length;
        List<String> returns=new ArrayList<>(size);
        for(String field:fields){
            // The numeric columns famtdecimal and fexchgRate (any case) get the expression 0, and
            // all others get an empty string literal. For example, {"fcurrencyname","famtdecimal"}
            // becomes {"''","0"}.
            if(field.equalsIgnoreCase("famtdecimal")||field.equalsIgnoreCase("fexchgRate")){
                returns.add("0");
            }else{
                returns.add("''");
            }
        }
        return returns.toArray(new String[0]);
    }

    /**
     * 创建数据实体
     * @return
     */
    public static DataSet newDs(){
        DataSet ds=new BuildDataSet().createNewDs();
        // Adds a constant year column with value 0 to the empty DataSet.
        ds=ds.addField("0","year");
        return ds;
    }

    /**
     * 关闭 DataSet
     * @param dss
     */
    public static void closeDs( DataSet...dss){
        // Null entries are skipped, so callers can pass lookups that were never created.
        for(int i=0,j=dss.length;i<j;i++){
            if(dss[i] != null){
                dss[i].close();
            }
        }
    }

}
