/*
 * Event identity backed by a random UUID string generated at construction. equals and hashCode
 * both use that string, so they agree.
 */
package jp.co.cylaro.interactive.domain.publish;

import java.util.UUID;

class UuidEventIdentity implements EventIdentity{
    private String value;
    public UuidEventIdentity(){
        this.value = UUID.randomUUID().toString();
    }

    public boolean equals(Object obj){
        // Only another UuidEventIdentity can be equal; any other EventIdentity with the same id()
        // string is not.
        if(obj instanceof UuidEventIdentity){
            return ((UuidEventIdentity) obj).value.equals(this.value);
        } else {
            return false;
        }
    }
    public int hashCode(){
        return value.hashCode();
    }
    public String id(){
        return value;
    }
    public String toString(){
        return value;
    }
}
