package com.ralreza.auth.rsa;

public class RsaException extends Exception {
}
