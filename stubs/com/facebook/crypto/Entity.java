// Stand-in for Facebook Conceal's Entity (com.facebook.conceal; its native crypto cannot load here):
// the name a value is encrypted under; it is bound to the ciphertext as associated data.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {
    private final String name;

    public Entity(String name) {
        this.name = name;
    }

    byte[] getBytes() {
        return name.getBytes(StandardCharsets.UTF_8);
    }
}
