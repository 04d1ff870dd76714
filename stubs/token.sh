# Stand-in for the operator's smart card: a SoftHSM2 token under target/softhsm holding an RSA
# key and a self-signed certificate under an alias, reached through its PKCS#11 module like the
# real card. Source it from the project's root: it exports what SistSecurity and the tests read.
if ! command -v softhsm2-util >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq softhsm2 >/dev/null || return 1
fi

DIR=$PWD/target/softhsm
rm -rf "$DIR" && mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$DIR" > "$DIR/softhsm2.conf"

export SOFTHSM2_CONF=$DIR/softhsm2.conf
export SIST_PKCS11_LIBRARY=/usr/lib/softhsm/libsofthsm2.so
export SIST_PIN=12345678
export SIST_SLOT=0
export SIST_ALIAS=firma

softhsm2-util --init-token --free --label SIST --pin "$SIST_PIN" --so-pin 87654321 >/dev/null || return 1
printf 'name=SIST\nlibrary=%s\nslotListIndex=%s\n' "$SIST_PKCS11_LIBRARY" "$SIST_SLOT" > "$DIR/pkcs11.cfg"
keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$DIR/pkcs11.cfg" \
	-storepass "$SIST_PIN" -alias "$SIST_ALIAS" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
	-dname "CN=Medico di prova, O=Stand-in" -validity 3650 || return 1
echo "token: SOFTHSM2_CONF=$SOFTHSM2_CONF SIST_PKCS11_LIBRARY=$SIST_PKCS11_LIBRARY SIST_SLOT=$SIST_SLOT SIST_ALIAS=$SIST_ALIAS"
