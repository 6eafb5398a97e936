/*
 * Three execution types with integer codes; get maps a code back to its constant, returning TRA1
 * for any unmatched code.
 */
package lordetra.bundle;

public enum ExecutionType{
    TRA1(0),TRA2(1),SYN(2);
    int code;
    ExecutionType(int v){this.code = v;}
    
    public int getCode(){return code;}
    static ExecutionType get(int v){
        for (ExecutionType e: values()){
            if (e.getCode() == v){
                return e;
            }
        }
        return TRA1;
    }
}
