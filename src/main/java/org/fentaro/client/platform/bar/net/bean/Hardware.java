package org.fentaro.client.platform.bar.net.bean;

public class Hardware {
}
