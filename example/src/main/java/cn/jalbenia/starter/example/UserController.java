package cn.jalbenia.starter.example;

import cn.jalbenia.starter.common.annotation.ApiDataSecurity;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/users")
public class UserController {

    /**
     * 返回传入的用户，如同返回一个已存储的用户：密文字段解密，姓名脱敏
     */
    @ApiDataSecurity
    @PostMapping("/view")
    public User view(@RequestBody User user) {
        return user;
    }
}
