/*
 * Holds one row of the configuracao table as ConfigRepository reads and writes it. id_config and
 * ra_configuracao are fixed after construction. The other three fields can be changed before
 * saving with ConfigRepository.Atualizar.
 */
package com.cydetia.system.Model;

/**
 * One stored settings record; what each ra_ field means depends on the record.
 */
public class ConfigModel {
    /**
     * Row key; Atualizar updates the row with this id.
     */
    private long id_config;
    private String ra_configuracao;
    private String ra_controle;
    private String ra_complemento;
    /**
     * For the "pedeSenha" record, "sim" turns the password prompt on and ra_complemento holds the
     * password.
     */
    private String ra_informacao;

    public ConfigModel(long id_config, String ra_configuracao, String ra_controle, String ra_complemento, String ra_informacao) {
        this.id_config = id_config;
        this.ra_configuracao = ra_configuracao;
        this.ra_controle = ra_controle;
        this.ra_complemento = ra_complemento;
        this.ra_informacao = ra_informacao;
    }

    public long getId_config() {
        return id_config;
    }

    public String getRa_configuracao() {
        return ra_configuracao;
    }

    public String getRa_controle() {
        return ra_controle;
    }

    public void setRa_controle(String ra_controle) {
        this.ra_controle = ra_controle;
    }

    public String getRa_complemento() {
        return ra_complemento;
    }

    public void setRa_complemento(String ra_complemento) {
        this.ra_complemento = ra_complemento;
    }

    public String getRa_informacao() {
        return ra_informacao;
    }

    public void setRa_informacao(String ra_informacao) {
        this.ra_informacao = ra_informacao;
    }
}
